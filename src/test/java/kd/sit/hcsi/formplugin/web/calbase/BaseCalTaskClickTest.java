/*
 * Tests that clicking the progress ball of a base calculation reopens the progress page as a modal
 * on the list, and only while no copy of it is open.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.hcsi.Fixture;

class BaseCalTaskClickTest extends Fixture {
    @Test
    void ballOpensTheProgressPageOnce() {
        long recordId = BaseCalProgressPluginTest.record(3, 0).getLong("id");
        FormView list = Host.openList("hcsi_basecalrecord");
        BaseCalProgressPluginTest.progress(recordId, list).close();
        String taskId = BaseCalProgressPluginTest.lastTask();
        AbstractTaskClick ball = HRBackgroundTaskHelper.getInstance().clickBall(taskId);
        // The second click while the page is open shows nothing more.
        HRBackgroundTaskHelper.getInstance().clickBall(taskId);
        FormView page = list.lastShown();
        FormShowParameter shown = page.getFormShowParameter();
        // The page gets the record id, the task id, the ball flag, the parent page id and the app
        // id as custom params.
        assertEquals(Arrays.asList("hcsi_basecalprogress", ShowType.Modal, recordId, taskId, "1", list.getPageId(), "hcsi"),
            Arrays.asList(shown.getFormId(), shown.getOpenStyle().getShowType(), shown.getCustomParam("recordId"),
                shown.getCustomParam("sch_taskid"), shown.getCustomParam("openByProgressBall"),
                shown.getCustomParam("parentPageId"), shown.getCustomParam("ServiceAppId")));
        assertEquals(1, list.getShown().size());
        page.close();
        // The record never ends here, so closing the page does not release the ball.
        assertFalse(ball.release());
        // After the page is closed, a click opens it again, still under the one background task.
        HRBackgroundTaskHelper.getInstance().clickBall(taskId);
        assertEquals(2, list.getShown().size());
        assertEquals(1, ((java.util.List<?>) Host.mainView().getState().get("backgroundTasks")).size());
    }
}
