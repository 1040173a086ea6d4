/*
 * Tests the single-file base calculation dialog as a file's standard history page opens it,
 * checking how the start date, match type, rule and types are filled and how the calculation runs
 * or is refused. The helpers chain together: std inserts a standard row for a file and returns its
 * id, trial opens that row's history page and returns the dialog its create-base operation shows,
 * and rule reads the dialog's chosen rule pk. All tests share the Store, so a row inserted or
 * deleted earlier in a test changes what later trial calls open.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.stream.Collectors.toList;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.sit.hcsi.Fixture;

class GenBasePreSinglePagePluginTest extends Fixture {
    /** The trial as a file's std history page opens it (donothing_create_base). */
    private static FormView trial(long stdPk) {
        // The file id comes from the standard row itself, so sinsur_file_id and relateFileIds
        // always name the file that owns stdPk.
        long file = Store.get().find("hcsi_sinsurfilestd", stdPk).getLong("sinsurfile.id");
        FormView std = openPk("hcsi_sinsurfilestd", stdPk, "sinsur_file_id", file,
            "relateFileIds", map("hcsi_sinsurfile", "" + file, "hcsi_sinsurfilestd", "" + stdPk));
        // The operation opens the dialog as a child page, so lastShown returns the dialog and not
        // the history page.
        std.operate("donothing_create_base");
        return std.lastShown();
    }

    /**
     * Inserts a standard row for file starting on bsed and open-ended to 2999-12-31, with data
     * status 1 and the given current flag; the returned id is what trial opens.
     */
    private static long std(long file, long std, String bsed, boolean current) {
        return row("hcsi_sinsurfilestd", "sinsurfile", file, "sinsurstd", std, "bsed", date(bsed),
            "bsled", date("2999-12-31"), "iscurrentversion", current, "datastatus", "1").getLong("id");
    }

    private static Object rule(FormView page) {
        DynamicObject rule = (DynamicObject) page.getModel().getValue("basecalrule");
        // Null when the dialog has no rule, so tests can assertNull on an empty rule instead of
        // unwrapping it.
        return rule == null ? null : rule.getPkValue();
    }

    @Test
    void opensWithTheStdStartAndThePayersRule() {
        FormView page = trial(401L);
        // Opened from standard 401, the base start date is that standard's start and is locked,
        // and match type is neither shown nor required.
        assertEquals(date("2023-01-01"), page.getModel().getValue("bsed"));
        assertFalse(page.isEnabled("bsed") || page.isVisible("matchtype") || page.isMustInput("matchtype"));
        assertEquals(31L, rule(page));
        page.close();
        assertTrue(page.isClosed());
        // A new current standard 72 on file 202 makes match type both visible and mandatory.
        FormView escrow = trial(std(202L, 72L, "2024-01-01", true));
        assertTrue(escrow.isVisible("matchtype") && escrow.isMustInput("matchtype"));
    }

    @Test
    void ruleFollowsMatchTypeTypesFollowTheStdTypeChangeConfirmsClose() {
        FormView page = trial(std(202L, 72L, "2024-01-01", true));
        // setValue returns the page, so rule reads the result at once: match type 1 gives no rule,
        // and 0 brings back rule 31.
        assertNull(rule(page.setValue("matchtype", "1")));
        assertEquals(31L, rule(page.setValue("matchtype", "0")));
        // Rule changes made by the page itself must not appear in the model's change description.
        assertFalse(page.getModel().getChangeDesc().contains("基数计算规则"));
        // The type picker offers only type 51.
        assertEquals("[51]", page.f7("sinsurtypes").getRows().stream().map(DynamicObject::getPkValue).collect(toList()).toString());
        FormView typed = trial(401L).setValue("sinsurtypes", new Long[] {52L});
        typed.close();
        // A type picked by the user makes close ask first, and the page stays open while the
        // confirm is pending.
        assertTrue(typed.getConfirm().startsWith("险种") && !typed.isClosed());
        // Answering Yes completes the close.
        assertTrue(typed.answer(MessageBoxResult.Yes).isClosed());
    }

    @Test
    @SuppressWarnings("unchecked")
    void calculatesAtOnceAndHandsTheResultBack() {
        // Without this grant the calculation is refused, as the first step of refusals shows.
        grant("hcsi", "hcsi_genbasesingle", null);
        // A version of rule 21 effective 2022-06-01; once type 51 is picked the dialog selects
        // this version as its rule.
        long version = row("sitbs_basecalrulev", "rule", 21L, "bsed", date("2022-06-01"), "amount", 40000).getLong("id");
        FormView page = trial(401L).setValue("sinsurtypes", new Long[] {51L});
        assertEquals(version, rule(page));
        page.operate("donothing_cal");
        Map<String, Object> result = (Map<String, Object>) page.getReturnData();
        // The returned data is keyed by type id, here only 51, with calType 0 and no errMsg.
        assertEquals(Arrays.asList("[51]", "0", null),
            Arrays.asList(((Map<?, ?>) result.get("data")).keySet().toString(), result.get("calType"), result.get("errMsg")));
        // The successful run closes the dialog and writes one calculation record.
        assertTrue(page.isClosed() && Store.get().query("hcsi_basecalrecord").size() == 1);
        DynamicObject row = ((FormView) page.getParentView()).getModel().getEntryRowEntity("entryentity", 0);
        // The result lands in the parent's first entry row as 30000 for both the personal and the
        // company base.
        assertEquals("30000/30000", row.getBigDecimal("personalcontribution") + "/" + row.getBigDecimal("companycontribution"));
    }

    @Test
    void refusals() {
        FormView first = trial(401L);
        first.operate("donothing_cal");
        // Before any grant the run fails with a permission error and the dialog stays open; first
        // is reused at the end.
        assertTrue(first.notifications("error").get(0).contains("权限") && !first.isClosed());
        grant("hcsi", "hcsi_genbasesingle", null);
        FormView page = trial(std(203L, 71L, "2023-01-01", true));
        page.operate("donothing_cal");
        // File 203 with standard 71 is refused with the error about matching by actual insured
        // unit.
        assertTrue(page.notifications("error").get(0).contains("按实际参保单位匹配"));
        page = trial(std(202L, 72L, "2024-01-01", true)).setValue("matchtype", "1");
        page.operate("donothing_cal");
        // On file 202, match type 1 is refused with the error about matching by theoretical
        // insured unit.
        assertTrue(page.notifications("error").get(0).contains("按理论参保单位匹配"));
        page.setValue("matchtype", "0").setValue("bsed", date("2024-02-01")).operate("donothing_cal");
        // With match type 0, a start date other than the standard's 2024-01-01 is refused; it is
        // the page's second error, hence index 1.
        assertEquals("基数生效日期必须为【2024-01-01】。", page.notifications("error").get(1));
        // None of the refused runs wrote a calculation record.
        assertTrue(Store.get().query("hcsi_basecalrecord").isEmpty());
        std(201L, 71L, "2023-01-01", false);
        page = trial(401L);
        // With an older non-current standard now on file 201, the dialog for 401 opens without a
        // start date.
        assertNull(page.getModel().getValue("bsed"));
        assertNull(rule(page.setValue("bsed", date("2019-12-31"))));
        // A date of 2019-12-31 finds no rule, while 2022-12-31 finds rule 31.
        assertEquals(31L, rule(page.setValue("bsed", date("2022-12-31"))));
        page.operate("donothing_cal");
        // That date is still refused with the adjust-only message, and the dialog stays open.
        assertTrue(page.notifications("error").get(0).startsWith("仅调整基数时") && !page.isClosed());
        page.setValue("bsed", date("2023-01-01")).operate("donothing_cal");
        // The standard's own start date 2023-01-01 runs with calType 1, against 0 for the earlier
        // success.
        assertEquals("1", ((Map<?, ?>) page.getReturnData()).get("calType"));
        Store.get().delete("hcsi_sinsurfile", 201L);
        first.operate("donothing_cal");
        // Once file 201 is deleted, the dialog opened first fails with the missing-file error as
        // its second error.
        assertEquals("档案不存在。", first.notifications("error").get(1));
    }
}
