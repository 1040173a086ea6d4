package kd.hr.hbp.business.bgtask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Metadata;

/**
 * Stand-in for the HR layer's background tasks. A task is created for a key that the module's
 * metadata registers under "tasks" ({key: {task, click, app}}): its task class runs on a thread with
 * the params and feeds back its progress; showing it puts a progress ball up, whose click reaches
 * the registered click class (one per task); confirmEndTask ends it.
 */
public final class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    private final Map<String, String> mainPages = new ConcurrentHashMap<>();
    private final Map<String, AbstractTaskClick> balls = new LinkedHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public String createBaskgroundTask(String key, String name, boolean showBall, String mainPageId,
        String parentPageId, Map<String, Object> params) {
        Map<String, Object> registration = (Map<String, Object>) Metadata.get().section("tasks").get(key);
        String taskId = key + "-" + ids.incrementAndGet();
        TaskInfo taskInfo = new TaskInfo(taskId, key, params);
        tasks.put(taskId, taskInfo);
        mainPages.put(taskId, mainPageId);
        try {
            CommonBizTask task = (CommonBizTask) Class.forName((String) registration.get("task")).newInstance();
            AbstractTaskClick click = (AbstractTaskClick) Class.forName((String) registration.get("click")).newInstance();
            click.setContext(new JobFormInfo(new JobInfo((String) registration.get("app")), params, parentPageId), taskId);
            synchronized (balls) {
                balls.put(taskId, click);
            }
            task.setTaskId(taskId);
            Thread thread = new Thread(() -> {
                task.execute(RequestContext.get(), params);
                if (!taskInfo.isTaskEnd()) {
                    taskInfo.setStatus("COMPLETED");
                }
            }, name);
            thread.setDaemon(true);
            thread.start();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + key, e);
        }
        return taskId;
    }

    /** Puts the task's progress ball up on the desktop (its main page's state "backgroundTasks" lists the balls). */
    public void showBaskgroundTask(String taskId) {
        shownBalls(taskId).add(taskId);
    }

    public boolean isShown(String taskId) {
        return shownBalls(taskId).contains(taskId);
    }

    @SuppressWarnings("unchecked")
    private List<String> shownBalls(String taskId) {
        FormView main = Host.view(mainPages.get(taskId));
        return (List<String>) (main == null ? Host.mainView() : main).getState()
            .computeIfAbsent("backgroundTasks", key -> new ArrayList<String>());
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> data) {
        tasks.get(taskId).setProgress(progress);
    }

    public void confirmEndTask(String taskId, String status) {
        tasks.get(taskId).setStatus(status);
    }

    public TaskInfo queryTask(String taskId) {
        return tasks.get(taskId);
    }

    public String mainPageId(String taskId) {
        return mainPages.get(taskId);
    }

    /** The user clicks the task's progress ball; returns the task's click handler. */
    public AbstractTaskClick clickBall(String taskId) {
        AbstractTaskClick click;
        synchronized (balls) {
            click = balls.get(taskId);
        }
        click.click(new ClickEventArgs(this));
        return click;
    }
}
