/*
 * Tests the page that starts an insurance base calculation. It covers field switching by range and
 * calc type, F7 lists filtered by permissions and earlier choices, and the close confirmation. It
 * also covers runs by payer or by file, which store a calculation record and new bases dated
 * 2024-01-01. The calculation runs in the background, so finished polls the record until every
 * file is counted.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.sit.hcsi.Fixture;

class GenBasePrePagePluginTest extends Fixture {
    static final String PAGE = "hcsi_genbasepre";
    static final String NO_RULE = "所选参保单位找不到可用的基数计算规则";
    static final String DROPPED = "已自动排除找不到基数计算规则的参保单位/人员社保档案";

    static List<Long> ids(FormView picker) {
        return picker.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /** The record once the calculation has counted every file (waits up to 5 s). */
    static DynamicObject finished(Object recordId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            DynamicObject record = Store.get().find("hcsi_basecalrecord", recordId);
            // Done once success + fail reaches total; a record with total 0 counts as done on the
            // first read.
            if (record.getInt("success") + record.getInt("fail") >= record.getInt("total")) {
                return record;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("calculation did not finish");
    }

    /**
     * Counts the file's bases that start on 2024-01-01, the date every calculation test uses.
     */
    static int bases(long fileId) {
        return Store.get().query("hcsi_sinsurbase", new QFilter("sinsurfile", "=", fileId),
            new QFilter("bsed", "=", date("2024-01-01"))).size();
    }

    @Test
    void rangeAndCalTypeSwitchTheFields() {
        FormView page = open(PAGE);
        // By default the payer field shows and is required, while the file and standard fields are
        // hidden.
        assertTrue(page.isVisible("welfarepayers") && page.isMustInput("welfarepayers"));
        assertFalse(page.isVisible("sinsurfiles") || page.isMustInput("sinsurfiles") || page.isVisible("sinsurstd")
            || page.isMustInput("sinsurstd"));
        // Range byfile with caltype "0" swaps this: the file and standard fields show and are
        // required.
        page.setValue("rangetype", "byfile").setValue("caltype", "0");
        assertFalse(page.isVisible("welfarepayers") || page.isMustInput("welfarepayers"));
        assertTrue(page.isVisible("sinsurfiles") && page.isMustInput("sinsurfiles") && page.isVisible("sinsurstd")
            && page.isMustInput("sinsurstd"));
    }

    @Test
    void pickersOfferWhatTheUserMayUse() {
        // The grant covers org 1 only.
        grant("2AXKDRPJUQ77", "hcsi_sinsurfile", "4==10P+LJ/DJ", 1L);
        FormView page = open(PAGE);
        assertEquals(asList(41L), ids(page.f7("welfarepayers")));
        assertEquals(asList(201L), ids(page.f7("sinsurfiles")));
        // Null, because the standard picker does not open before payers and the start date are
        // set; the tip is checked below.
        assertNull(page.f7("sinsurstd"));
        page.setValue("bsed", date("2024-01-01")).setValue("welfarepayers", asList(41L)).setValue("caltype", "0");
        assertEquals(asList(71L, 72L), ids(page.f7("sinsurstd")));
        // Types need a standard first, which gives the second tip.
        assertNull(page.f7("sinsurtypes"));
        assertEquals(asList("请先维护参保单位、基数生效日期再选择参保标准。", "请先维护参保标准再选择险种。"), page.notifications("tip"));
        // A data rule on empgroup.id = 302 changes the file list from 201 to 202.
        row("perm_datarule", "user", 1L, "entity", "hcsi_sinsurfile", "property", "empgroup.id", "cp", "=", "value", 302L);
        FormView files = page.f7("sinsurfiles");
        assertEquals(asList(202L), ids(files));
        assertEquals("1", files.getFormShowParameter().getCustomParam("f7type"));
        // Standard 72 offers only type 51.
        assertEquals(asList(51L), ids(page.setValue("sinsurstd", 72L).f7("sinsurtypes")));
        // A rule on payer number != "P1" empties the payer list.
        row("perm_datarule", "user", 1L, "entity", "hcsi_sinsurfile", "prop", "welfarepayer", "property", "number", "cp",
            "!=", "value", "P1");
        assertEquals(asList(), ids(page.f7("welfarepayers")));
        // Superuser status ignores the rules, giving payers 41 and 42.
        row("perm_superuser", "user", 1L);
        assertEquals(asList(41L, 42L), ids(page.f7("welfarepayers")));
    }

    @Test
    void closingAfterChangesAsksFirst() {
        FormView page = open(PAGE).setValue("welfarepayers", asList(41L));
        page.close();
        // Closing with unsaved changes asks first: No keeps the page open, and Yes closes it.
        assertTrue(page.getConfirm().startsWith("参保单位"));
        page.answer(MessageBoxResult.No).close();
        assertFalse(page.isClosed());
        page.answer(MessageBoxResult.Yes);
        assertTrue(page.isClosed());
    }

    @Test
    void calculationRunsOverThePayersFiles() throws InterruptedException {
        // The superuser row lets the permission checks pass.
        row("perm_superuser", "user", 1L);
        FormView page = open(PAGE).setValue("bsed", date("2024-01-01")).setValue("welfarepayers", asList(41L, 43L))
            .setValue("caltype", "0").setValue("sinsurstd", 72L);
        page.operate("donothing_cal");
        // A file without a rule is left out with a tip; the page then closes and the progress page
        // opens on the main view.
        assertEquals(asList(DROPPED), page.notifications("tip"));
        assertTrue(page.isClosed());
        FormView progress = Host.mainView().lastShown();
        assertEquals("hcsi_basecalprogress", progress.getFormId());
        DynamicObject record = finished(progress.getFormShowParameter().getCustomParam("recordId"));
        // Two files are counted and both succeed, and caltype "0" is stored on the record.
        assertEquals(asList(2, 2, "0"), asList(record.getInt("total"), record.getInt("success"), record.getString("caltype")));
        assertEquals(asList(1, 1), asList(bases(201L), bases(202L)));
        // The run writes one op_log row.
        assertEquals(1, Store.get().query("op_log").size());
    }

    @Test
    void calculationByFileCountsEveryPayersFiles() throws InterruptedException {
        row("perm_superuser", "user", 1L);
        // Payer 44 with basecalrule 21 and its current file 204 are added for this test only.
        row("sitbs_welfarepayer", "id", 44L, "basecalrule", 21L);
        row("hcsi_sinsurfile", "id", 204L, "welfarepayer", 44L, "status", "C", "iscurrentversion", true);
        FormView page = open(PAGE).setValue("rangetype", "byfile").setValue("bsed", date("2024-01-01"))
            .setValue("sinsurfiles", asList(201L, 203L, 204L)).setValue("sinsurtypes", asList(51L));
        page.operate("donothing_cal");
        // One of the three files is left out, so the record counts 2.
        assertEquals(asList(DROPPED), Host.mainView().notifications("tip"));
        DynamicObject record = finished(Host.mainView().lastShown().getFormShowParameter().getCustomParam("recordId"));
        // Of the two counted files, one succeeds and one fails; only file 201 gets a base.
        assertEquals(asList(2, 1, 1), asList(record.getInt("total"), record.getInt("success"), record.getInt("fail")));
        assertEquals(asList(1, 0, 0), asList(bases(201L), bases(203L), bases(204L)));
    }

    @Test
    void calculationStopsWithoutRightRuleOrFile() {
        FormView page = open(PAGE).setValue("bsed", date("2024-01-01")).setValue("welfarepayers", asList(41L));
        // Without a page grant, the first run fails the permission check.
        page.operate("donothing_cal");
        // A null permission item with no orgs, so the grant covers all orgs.
        grant("hcsi", PAGE, null);
        // With the grant, payer 41 alone has no file to calculate.
        page.operate("donothing_cal");
        // Payers 42 and 43 find no rule.
        page.setValue("welfarepayers", asList(42L, 43L)).operate("donothing_cal");
        // Range byfile with file 203 also finds no rule.
        page.setValue("rangetype", "byfile").setValue("sinsurfiles", asList(203L)).operate("donothing_cal");
        assertEquals(asList("您在当前页面的权限已发生变更，无法继续操作，请重新打开页面。", "当前选择范围下无可计算的社保人员档案。", NO_RULE, NO_RULE),
            page.notifications("error"));
        // No run stored a record, and the page stayed open.
        assertTrue(Store.get().query("hcsi_basecalrecord").isEmpty() && !page.isClosed());
    }
}
