/*
 * Tests the push log edit form. Opened from a stored log, it shows the log number as its caption,
 * stays in view status and shows panels by push type. Export operations are checked against the
 * permission of the app the form was opened under, and each refusal is written to op_log.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.sit.hcsi.Fixture;

class InsurancePushLogEditTest extends Fixture {
    private static final String LOG = "hcsi_insurancepushlog";
    private static final String ITEM = "3=739I1MVNDI";
    private static final String HSAS = "无“社保数据查询”的“导出推送日志”权限，请联系管理员。";
    private static final String HCSI = "无“社保计算”的“导出推送日志”权限，请联系管理员。";

    /**
     * Stores a fresh log numbered "PL" plus the push type on every call and opens it under the
     * given app id.
     */
    private static FormView open(String app, String pushtype) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(LOG);
        p.setPkId(row(LOG, "number", "PL" + pushtype, "pushtype", pushtype).getPkValue());
        p.setAppId(app);
        return Host.open(p);
    }

    @Test
    void openingShowsPanelsOfPushTypeInView() {
        FormView push = open("hcsi", "1");
        assertEquals("PL1", push.getFormShowParameter().getCaption());
        assertEquals(BillOperationStatus.VIEW, push.getBillStatus());
        assertTrue(push.isEnabled("advconbaritemap") && push.isEnabled("advconbaritemap1") && push.isEnabled("advconbaritemap2"));
        // Push type "1" shows the push-fail panel and the withhold fields and hides both recall
        // panels; type "2" is the reverse.
        assertEquals(Arrays.asList(false, false, true, true, true), visible(push));
        assertEquals(Arrays.asList(true, true, false, false, false), visible(open("hcsi", "2")));
    }

    private static List<Boolean> visible(FormView v) {
        return Arrays.asList(v.isVisible("recallsuccessap"), v.isVisible("recallfailap"), v.isVisible("pushfailap"),
            v.isVisible("withholddate"), v.isVisible("withholdtype"));
    }

    @Test
    void exportNeedsPermissionOfOpeningApp() {
        FormView hsas = open("hsas", "1");
        FormView hcsi = open("hcsi", "2");
        assertFalse(hcsi.operate("exportentry_recallfail").isSuccess());
        assertEquals(Arrays.asList(HCSI), hcsi.notifications("error"));
        // After this grant the hcsi view can export, even with an export operation key other than
        // the one refused.
        grant("2AXKDRPJUQ77", "hcsi_sinsurtask", ITEM);
        assertTrue(hcsi.operate("exportentry_recall").isSuccess());
        assertFalse(hsas.operate("exportentry_pushfail").isSuccess());
        assertEquals(Arrays.asList(HSAS), hsas.notifications("error"));
        // The hsas view needs its own grant on hsas_insurancedata; the hcsi grant above did not
        // help it.
        grant("/UHMBBGZQ65X", "hsas_insurancedata", ITEM);
        assertTrue(hsas.operate("exportentry_recallfail").isSuccess());
        // Only the two refusals are logged, oldest first; the two successful exports add no row.
        List<DynamicObject> logs = Store.get().query("op_log");
        assertEquals(2, logs.size());
        assertEquals(Arrays.asList(LOG, "导出", HSAS), Arrays.asList(logs.get(1).get("form"), logs.get(1).get("operation"),
            logs.get(1).get("message")));
        assertEquals(HCSI, logs.get(0).get("message"));
    }
}
