/*
 * Drives the social insurance file list through Host, opened from the menu or from a parent page,
 * and checks what it shows and what each operation opens or reports. Helpers reduce results to
 * comparable values: numbers gives row numbers, shown gives a page's form, show type and custom
 * params, and result builds a server answer for stubbed operations. The store holds files F001 to
 * F003 with ids 201 to 203; rows added or deleted in a test change what that test's lists show.
 */
package kd.sit.hcsi.formplugin.web.file;

import static java.util.Arrays.asList;
import static kd.bos.bill.OperationStatus.ADDNEW;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.sit.hcsi.Fixture;

class SinsurFileListTest extends Fixture {
    private static final String LIST = "hcsi_sinsurfile";

    /** The file list opened from parent (null: the menu), as a look-up or not, with custom params. */
    private static FormView list(FormView parent, boolean lookUp, Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(LIST);
        p.setLookUp(lookUp);
        p.setCustomParams(map(params));
        // With a parent the list opens as that page's child, which the btnok test uses to open the
        // list from a base import page.
        return parent == null ? Host.open(p) : Host.open(p, parent);
    }

    private static List<String> numbers(FormView v) {
        return v.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static String shown(FormView v) {
        FormShowParameter p = v.getFormShowParameter();
        return asList(p.getFormId(), p.getOpenStyle().getShowType(), p.getCustomParams()).toString();
    }

    private static OperationResult result(boolean success, String message) {
        OperationResult r = new OperationResult();
        r.setSuccess(success);
        r.setMessage(message);
        return r;
    }

    @Test
    void buildingHidesHistoryControls() {
        FormView v = Host.openList(LIST);
        assertFalse(v.isVisible("deletehisbtn") || v.isVisible("confirmchange") || v.isVisible("listoperatecol"));
    }

    @Test
    void filterShowsAllVersionsAndF7Statuses() {
        // F004 is not current and F005 has data status -1.
        row(LIST, "number", "F004", "status", "B", "iscurrentversion", false, "datastatus", "1");
        row(LIST, "number", "F005", "status", "A", "iscurrentversion", true, "datastatus", "-1");
        // The plain list shows every version and status, so all five numbers appear.
        assertEquals(asList("F001", "F002", "F003", "F004", "F005"), numbers(Host.openList(LIST)));
        assertEquals(asList("F001", "F002", "F003"), numbers(list(null, true, "f7type", "1")));
        // f7type 1 keeps only F001 to F003, and f7type 2 also drops F002.
        assertEquals(asList("F001", "F003"), numbers(list(null, true, "f7type", "2")));
    }

    @Test
    void empGroupPickersOfferPermittedGroups() {
        row("perm_empgroup", "user", 1L, "app", "hcsi", "empgroup", 302L);
        row("perm_empgroup", "user", 1L, "app", "hsas", "empgroup", 301L);
        FormView v = Host.openList(LIST);
        for (String field : new String[] {"empgroup.name", "empgroup.id"}) {
            // Only the group granted for app hcsi counts, so both the name and id pickers offer G2
            // alone and the hsas grant for group 301 is ignored.
            assertEquals(asList("G2"), v.filterF7(field).stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        }
    }

    @Test
    void newOpensAddPageThenSavedFile() {
        FormView v = Host.openList(LIST);
        // new reports failure yet opens the add page as a modal child.
        assertFalse(v.operate("new").isSuccess());
        FormView add = v.lastShown();
        FormShowParameter p = add.getFormShowParameter();
        assertEquals("[hcsi_sinsurfile, Modal, {customStatus=ADDNEW}]", shown(add));
        StyleCss css = p.getOpenStyle().getInlineStyleCss();
        // The add page opens in ADDNEW status at 1180 by 550 pixels, with its permission item and
        // addnew as the close callback action.
        assertEquals(asList(ADDNEW, "1180px", "550px", "47156aff000000ac", "addnew"),
            asList(p.getStatus(), css.getWidth(), css.getHeight(), p.getPermissionItemId(), p.getCloseCallBack().getActionId()));
        add.setValue("number", "F009").operate("save");
        add.returnDataToParent(add.getModel().getDataEntity().getPkValue()); // the file form hands back its saved pk
        add.close();
        // Returning the saved pk and closing makes the list open that file, whose number is F009.
        assertEquals("F009", v.lastShown().getModel().getDataEntity().getString("number"));
        v.operate("new");
        v.lastShown().close();
        v.operate("new");
        v.lastShown().returnDataToParent(0L);
        v.lastShown().close();
        // Closing without return data, or with pk 0, opens nothing more, so four pages were shown:
        // three add pages and the saved file.
        assertEquals(4, v.getShown().size());
    }

    @Test
    void changeStatusOnlyForAuditedFiles() {
        FormView v = Host.openList(LIST);
        v.select(202L).operate("do_changesinsurstatus");
        assertEquals(asList("只有已审核的数据才能批量进行参保状态变更。"), v.notifications("tip"));
        // File 202 alone is not audited, so only a tip shows and no page opens.
        assertNull(v.lastShown());
        v.select(201L, 202L, 203L).operate("do_changesinsurstatus");
        // The unaudited 202 is dropped from ids, and with two files selected the status and date
        // are passed as null.
        assertEquals("[hcsi_filechangestatus, Modal, {sinsurstatus=null, bsed=null, ids=[201,203]}]", shown(v.lastShown()));
        v.select(201L, 202L).operate("do_changesinsurstatus");
        // With a single audited file, its status and start date are passed along.
        assertEquals("{sinsurstatus=1, bsed=2023-01-01, ids=[201]}", v.lastShown().getFormShowParameter().getCustomParams().toString());
    }

    @Test
    void auditAndDeleteInBatchesWithTheirMessages() {
        List<String> sizes = new ArrayList<>();
        OperationResult[] answer = new OperationResult[1];
        for (String key : new String[] {"audit", "donothing_delete"}) {
            Host.onOperation(key, (view, op) -> {
                // Every stubbed server call records the batch size option and answers with
                // answer[0], which each step replaces before it runs.
                sizes.add(op.getOption().getVariableValue("batchop_batchsize"));
                return answer[0];
            });
        }
        FormView v = Host.openList(LIST);
        answer[0] = result(true, "删除成功1条");
        Store.get().delete(LIST, 202L); // what the server's delete does
        v.operate("donothing_delete");
        // After the successful delete the list reloads and F002 is gone.
        assertEquals(asList("F001", "F003"), numbers(v));
        answer[0] = result(false, "删除失败");
        v.operate("donothing_delete");
        answer[0] = result(true, "sinsurfilecertwarn证件已过期");
        // A success message with the cert warning prefix shows as a success notification without
        // the prefix, and no message box.
        assertFalse(v.operate("audit").isShowMessage());
        answer[0] = result(false, "sinsurfilecertwarn证件将过期");
        answer[0].getValidateResult().getErrors().add("证件号码为空");
        // A failure with validation errors still shows the message box, while its cert warning is
        // also notified.
        assertTrue(v.operate("audit").isShowMessage());
        answer[0] = result(true, "审核成功");
        // A plain success shows the message box and adds no notification.
        assertTrue(v.operate("audit").isShowMessage());
        assertEquals(asList("删除成功1条", "证件已过期", "证件将过期"), v.notifications("success"));
        // Five server calls in all, two deletes and three audits, each with batch size 1000.
        assertEquals(Collections.nCopies(5, "1000"), sizes);
    }

    @Test
    void numberOpensFileUnlessLookUp() {
        FormView v = Host.openList(LIST).hyperLink("number", 203L);
        // The number link opens the clicked file by its pk.
        assertEquals(203L, ((BaseShowParameter) v.lastShown().getFormShowParameter()).getPkId());
        assertEquals("F003", v.lastShown().getModel().getDataEntity().getString("number"));
        // In a look-up list the same link opens nothing.
        assertNull(list(null, true).hyperLink("number", 203L).lastShown());
    }

    @Test
    void btnokTakesAtMost5000FromGenBasePages() {
        Object[] pks = LongStream.rangeClosed(1, 5001).boxed().toArray();
        FormView v = list(open("hcsi_surbaseimport"), true).select(pks).click("btnok");
        // 5001 rows chosen in a list opened by the base import page exceed the 5000 limit and give
        // a tip.
        assertEquals(asList("最多选择5000条数据。"), v.notifications("tip"));
        v.select(Arrays.copyOf(pks, 5000)).click("btnok");
        // Exactly 5000 rows pass, so the tip count stays at one.
        assertEquals(1, v.notifications("tip").size());
        // A look-up list opened from the menu applies no such limit.
        assertTrue(list(null, true).select(pks).click("btnok").notifications("tip").isEmpty());
    }
}
