/*
 * Tests the dialog that picks social insurance tasks by period and payers. Its F7 lists are
 * filtered by period type and by the user's grants, data rules and superuser status. The OK
 * operation returns the ids of matching tasks, or refuses with tips and errors in a set order.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.sit.hcsi.Fixture;

class InsuranceTaskConfirmPluginTest extends Fixture {
    private static final String APP = "2AXKDRPJUQ77";
    private static final String TASK = "hcsi_sinsurtask";
    private static final String OK = "donothing_ok";

    /**
     * Period 601 has periodtype 1010 and 602 has 1020; only 601 should be offered.
     */
    @BeforeEach
    void periods() {
        row("sitbs_sinsurperiod", "id", 601L, "name", "2024-01", "periodtype", 1010L);
        row("sitbs_sinsurperiod", "id", 602L, "name", "2024", "periodtype", 1020L);
    }

    /**
     * Opened with a task list view as its parent.
     */
    private static FormView dialog() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hcsi_sinsurtaskconfirm");
        return Host.open(p, Host.openList(TASK));
    }

    private static List<Object> ids(FormView picker) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : picker.getRows()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    void f7OffersMonthlyPeriodsAndPermittedPayers() {
        FormView v = dialog();
        assertEquals(Arrays.asList(601L), ids(v.f7("sinsurperiod")));
        // With no grant the payer list is empty.
        assertEquals(Arrays.asList(), ids(v.f7("welfarepayer")));
        // A grant for org 1 only makes payers 41 and 43 of the shared data visible.
        grant(APP, TASK, "47150e89000000ac", 1L);
        assertEquals(Arrays.asList(41L, 43L), ids(v.f7("welfarepayer")));
        // A data rule on welfarepayer that excludes id 43 narrows the list further.
        row("perm_datarule", "user", 1L, "entity", TASK, "prop", "welfarepayer", "property", "id", "cp", "!=", "value", 43L);
        assertEquals(Arrays.asList(41L), ids(v.f7("welfarepayer")));
        // Superuser status overrides both the grant's orgs and the data rules.
        row("perm_superuser", "user", 1L);
        assertEquals(Arrays.asList(41L, 42L, 43L), ids(v.f7("welfarepayer")));
    }

    @Test
    void okReturnsMatchingTaskIds() {
        // OK needs the item on both the task entity and the dialog itself.
        grant(APP, TASK, "2M772PSQF9=L");
        grant(APP, "hcsi_sinsurtaskconfirm", "2M772PSQF9=L");
        long t1 = row(TASK, "welfarepayer", 41L, "sinsurperiod", 601L).getLong("id");
        long t2 = row(TASK, "welfarepayer", 42L, "sinsurperiod", 601L).getLong("id");
        row(TASK, "welfarepayer", 41L, "sinsurperiod", 602L);
        row(TASK, "welfarepayer", 43L, "sinsurperiod", 601L);
        // Payer 41 is picked twice, yet t1 comes back once; the task of period 602 and the task of
        // payer 43 are left out.
        FormView v = dialog().setValue("sinsurperiod", 601L).setValue("welfarepayer", Arrays.asList(41L, 42L, 41L));
        assertTrue(v.operate(OK).isSuccess());
        // The ids come back Base64-serialized under "taskIds", in creation order.
        String taskIds = ((Map<?, ?>) v.getReturnData()).get("taskIds").toString();
        assertEquals(Arrays.asList(t1, t2), SerializationUtils.deserializeFromBase64(taskIds));
        assertTrue(v.isClosed());
    }

    @Test
    void okRefusesWithoutPeriodPayerPermissionOrTask() {
        row(TASK, "welfarepayer", 41L, "sinsurperiod", 601L);
        FormView v = dialog();
        // Empty fields give one tip each, and the permission check still adds an error in the same
        // call.
        assertFalse(v.operate(OK).isSuccess());
        assertEquals(Arrays.asList("请按要求填写“社保期间”。", "请按要求填写“实际参保单位”。"), v.notifications("tip"));
        String noPerm = "对不起，您的“社保计算”的“导出社保明细”权限已发生变更，无法继续操作，请重新打开页面。";
        assertEquals(Arrays.asList(noPerm), v.notifications("error"));
        assertFalse(v.setValue("sinsurperiod", 601L).setValue("welfarepayer", Arrays.asList(41L)).operate(OK).isSuccess());
        assertEquals(Arrays.asList(noPerm, noPerm), v.notifications("error"));
        // With only the task grant, the error changes to the page-level one, which is the third
        // error so far.
        grant(APP, TASK, "2M772PSQF9=L");
        assertFalse(v.operate(OK).isSuccess());
        assertEquals("您在当前页面的权限已发生变更，无法继续操作，请重新打开页面。", v.notifications("error").get(2));
        grant(APP, "hcsi_sinsurtaskconfirm", "2M772PSQF9=L");
        // Period 602 has no task for payer 41, so a tip is added and no further error.
        assertFalse(v.setValue("sinsurperiod", 602L).operate(OK).isSuccess());
        assertEquals("所选社保期间和参保单位没有对应的社保明细，请重新选择参数。", v.notifications("tip").get(2));
        assertEquals(3, v.notifications("error").size());
        assertNull(v.getReturnData());
        assertFalse(v.isClosed());
    }
}
