/*
 * Tests the page that shows a base calculation record's progress, and supplies helpers that the
 * other calbase tests reuse: storing a record, opening the page and reading the last background
 * task. Each ProgressBar tick shows the record's current counts. When every file is counted, the
 * bar stops and the finish panel shows. Closing the page early leaves a background task tied to
 * the record.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.hcsi.Fixture;

class BaseCalProgressPluginTest extends Fixture {
    /**
     * fail is always 1, and endtime stays null while success + 1 < total. Example: total 3 with
     * success 1 gives 2 < 3, so no end time; total 2 with success 1 gives an end time.
     */
    static DynamicObject record(int total, int success) {
        return row("hcsi_basecalrecord", "number", "JSJL1", "total", total, "success", success, "fail", 1, "starttime", new Date(),
            "endtime", success + 1 < total ? null : new Date());
    }

    static FormView progress(Object recordId, FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcsi_basecalprogress");
        parameter.setCustomParam("recordId", recordId);
        return Host.open(parameter, parent);
    }

    /** The progress ball last put up on the desktop. */
    static String lastTask() {
        // Throws if no task was registered, since the list is then null or empty.
        List<?> tasks = (List<?>) Host.mainView().getState().get("backgroundTasks");
        return (String) tasks.get(tasks.size() - 1);
    }

    static TaskInfo task(String taskId) {
        return HRBackgroundTaskHelper.getInstance().queryTask(taskId);
    }

    /**
     * With fail fixed at 1, total - 1 successes means every file is counted.
     */
    static void finish(DynamicObject record) {
        record.set("success", record.getInt("total") - 1);
        record.set("endtime", new Date());
    }

    static List<String> labels(FormView page) {
        return Stream.of("totallabel", "wait", "success", "fail", "progressnumlabel")
            .map(key -> page.<Label>getControl(key).getText()).collect(Collectors.toList());
    }

    @Test
    void showsTheCountsUntilTheEnd() {
        FormView list = Host.openList("hcsi_basecalrecord");
        DynamicObject record = record(3, 1);
        FormView page = progress(record.getLong("id"), list);
        ProgressBar bar = page.getControl("progressbarap");
        bar.tick();
        // Total 3 gives wait 3 - 1 - 1 = 1, and percent (1 + 1) * 100 / 3 = 66 with the fraction
        // dropped.
        assertEquals(asList("3", "1", "1", "1", "66"), labels(page));
        assertTrue(page.<Label>getControl("timelabel").getText().startsWith("已耗时") && bar.isStarted());
        // The parent list was opened before the record was stored, and it stays empty until the
        // end.
        assertFalse(page.isVisible("panelfinish") || page.isVisible("btnclose") || !list.getRows().isEmpty());
        finish(record);
        bar.tick();
        assertEquals(asList("3", "0", "2", "1", "100"), labels(page));
        assertFalse(bar.isStarted() || page.isVisible("btnok") || page.isVisible("panelhandling"));
        assertTrue(page.isVisible("panelfinish") && page.isVisible("btnclose") && bar.getPercent() == 100);
        // Reaching the end refreshes the parent list, which now shows the record.
        assertEquals(1, list.getRows().size());
    }

    @Test
    void finishedOrMissingRecordShowsTheEnd() {
        FormView done = progress(record(2, 1).getLong("id"), Host.mainView());
        // A record already at its end shows 100 at once.
        assertEquals(asList("2", "0", "1", "1", "100"), labels(done));
        assertTrue(done.isVisible("panelfinish"));
        done.close();
        // Closing a finished page registers no background task.
        assertNull(Host.mainView().getState().get("backgroundTasks"));
        FormView missing = progress(-1L, Host.mainView());
        ProgressBar bar = missing.getControl("progressbarap");
        // An id with no record shows zero counts and ends on the first tick.
        assertEquals(asList("0", "0", "0", "0"), labels(missing).subList(0, 4));
        bar.tick();
        assertTrue(!bar.isStarted() && bar.getPercent() == 100 && missing.isVisible("panelfinish"));
    }

    @Test
    void closingBeforeTheEndLeavesATaskThatTheBallPageEnds() {
        DynamicObject record = record(3, 0);
        FormView page = progress(record.getLong("id"), Host.mainView());
        // Closing while files remain registers a task whose params carry the record id.
        page.close();
        String taskId = lastTask();
        assertTrue(page.isClosed() && HRBackgroundTaskHelper.getInstance().isShown(taskId));
        assertEquals(record.getLong("id"), task(taskId).getParams().get("recordId"));
        AbstractTaskClick ball = HRBackgroundTaskHelper.getInstance().clickBall(taskId);
        finish(record);
        // Closing the page the ball opened, after the record ends, completes the task and lets the
        // ball release.
        Host.mainView().lastShown().close();
        assertTrue("COMPLETED".equals(task(taskId).getStatus()) && ball.release());
        assertEquals(asList(taskId), Host.mainView().getState().get("backgroundTasks"));
    }
}
