package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.bos.stub.Host;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

/**
 * Stand-in for the scheduler's progress-ball click handler: the host keeps one per task and gives it
 * the job, the task id and the pages the task was started from.
 */
public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private String progressPageId;

    public void setContext(JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public abstract void click(ClickEventArgs eventArgs);

    public void itemClick(ItemClickEventArgs eventArgs) {
    }

    public boolean release() {
        return false;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo queryTask() {
        return HRBackgroundTaskHelper.getInstance().queryTask(taskId);
    }

    public IFormView getParentView() {
        return Host.view(jobFormInfo.getParentPageId());
    }

    public IFormView getMainView() {
        IFormView main = Host.view(HRBackgroundTaskHelper.getInstance().mainPageId(taskId));
        return main == null ? Host.mainView() : main;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** Whether the progress page this handler opened is still open. */
    public boolean isExistProgressForm() {
        return progressPageId != null && Host.view(progressPageId) != null;
    }
}
