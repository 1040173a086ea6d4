/*
 * Tests that the background task left by closing a progress page early keeps its progress in step
 * with the record until the record ends.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.stub.Host;
import kd.sit.hcsi.Fixture;

class BasecalTaskTest extends Fixture {
    @Test
    void feedsBackTheProgressUntilTheRecordEnds() throws InterruptedException {
        DynamicObject record = BaseCalProgressPluginTest.record(3, 1);
        BaseCalProgressPluginTest.progress(record.getLong("id"), Host.mainView()).close();
        TaskInfo task = BaseCalProgressPluginTest.task(BaseCalProgressPluginTest.lastTask());
        // Polls up to 40 × 25 ms for the first progress report.
        for (int i = 0; i < 40 && task.getProgress() == 0; i++) {
            Thread.sleep(25);
        }
        // 2 of 3 counted gives 67 here, while the progress page label shows 66.
        assertEquals(67, task.getProgress());
        // 199 of 200 finished is not yet done
        record.set("total", 200);
        record.set("success", 198);
        // success 198 plus fail 1 makes 199 of 200; polls up to 3 s.
        for (int i = 0; i < 60 && task.getProgress() == 67; i++) {
            Thread.sleep(50);
        }
        assertEquals(99, task.getProgress());
        assertFalse(task.isTaskEnd());
        // Now 200 of 200 are counted, so the task ends at 100.
        record.set("success", 199);
        for (int i = 0; i < 60 && !task.isTaskEnd(); i++) {
            Thread.sleep(50);
        }
        assertTrue(task.isTaskEnd() && task.getProgress() == 100);
    }
}
