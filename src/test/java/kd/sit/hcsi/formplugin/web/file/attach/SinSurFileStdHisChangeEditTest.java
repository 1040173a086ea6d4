/*
 * Drives the history-change page of file standard record 401 (form hcsi_sinsurfilestd), opened
 * through Host from file 201's form, and checks what it shows, asks and stores. The data comes
 * from rows in the Store that the Fixture and some tests set up. his opens the page with the
 * relation ids it needs, and rows flattens its entry into a comparable string. currentBases counts
 * current base rows straight from the Store, and saves records the options of saveafteraudit
 * calls. Tests prepare rows and grants before opening the page. They then call setValue or
 * operate, follow with answer when a confirmation is pending, and read the result back from the
 * page, its parent file view or a freshly opened page.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static java.util.stream.Collectors.toList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.sit.hcsi.Fixture;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * As the assertions show, the tests start from file 201, its standard record 401 on standard 71
 * with a header start of 2023-01-01, and stored base 501 of welfare type 51 with a personal
 * contribution of 8000.
 */
class SinSurFileStdHisChangeEditTest extends Fixture {
    private static final MessageBoxResult YES = MessageBoxResult.Yes;

    /** The supplementary history page of file standard 401, opened from file 201's form. */
    private static FormView his(FormView file) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hcsi_sinsurfilestd");
        parameter.setPkId(401L);
        // relateFileIds carries both ids as strings, while sinsur_file_id is passed as a long.
        parameter.setCustomParams(map("relateFileIds", map("hcsi_sinsurfile", "201", "hcsi_sinsurfilestd", "401"),
            "sinsur_file_id", 201L, "ishispage", true));
        // The file view is the parent, and the trial tests read the calculation's messages from it
        // rather than from this page.
        return Host.open(parameter, file);
    }

    private static FormView his() {
        // A new call after a save gives a freshly loaded page, so it shows what was stored rather
        // than what was typed.
        return his(openPk("hcsi_sinsurfile", 201L));
    }

    /** The rows' values of those fields, as "[a|b, ...]" (dates as yyyy-MM-dd). */
    private static String rows(FormView page, String... keys) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            List<String> values = new ArrayList<>();
            for (String key : keys) {
                Object value = row.get(key);
                // Dates go through SITDateTimeUtils.formatDate and everything else through
                // String.valueOf, so a missing value reads "null" and a BigDecimal keeps its scale
                // (8000 and 8000.00 differ).
                values.add(value instanceof Date ? SITDateTimeUtils.formatDate((Date) value) : String.valueOf(value));
            }
            // Row values 8000, 30000 and 501 join to "8000|30000|501", and the list prints as
            // "[8000|30000|501]"; an empty entry gives "[]".
            rows.add(String.join("|", values));
        }
        return rows.toString();
    }

    /** How many current bases of that type file 201 has. */
    private static int currentBases(long welfareType) {
        // Reads the Store, not the page, so it checks what the saves left behind; the tests expect
        // exactly one current base of a type after a version split.
        return Store.get().query("hcsi_sinsurbase", new QFilter("sinsurfile", "=", 201L),
            new QFilter("welfaretype", "=", welfareType), new QFilter("iscurrentversion", "=", Boolean.TRUE)).size();
    }

    private static List<OperateOption> saves() {
        List<OperateOption> options = new ArrayList<>();
        // Register before the page operates: later saveafteraudit calls hand their option to this
        // handler, which appends it in call order.
        Host.onOperation("saveafteraudit", (view, operate) -> {
            options.add(operate.getOption());
            return new OperationResult();
        });
        return options;
    }

    @Test
    void opensWithStoredBasesSavesAfterAuditAndShowsVersions() {
        row("hrcs_prompt", "entity", "hcsi_sinsurfilestd", "control", "hintap", "content", "补录说明");
        FormView page = his();
        assertEquals(Collections.singletonList("补录说明"), new ArrayList<>(page.<Hint>getControl("hintap").getContents().values()));
        assertEquals("[8000|30000|501]", rows(page, "personalcontribution", "personalupperlimit", "entrypkvalue"));
        assertTrue(page.isVisible("bsled"));
        // 40000.4 is over the 30000 upper limit, so the save first stops at a confirmation.
        page.setValue("personalcontribution", new BigDecimal("40000.4"), 0).operate("saveafteraudit");
        assertEquals("“养老保险个人缴费基数”超出个人缴费基数上限。\n是否继续？", page.getConfirm());
        page.answer(YES);
        // After Yes the value is kept as 40000, without its decimal part, both on the page and in
        // base 501's stored entry.
        assertEquals("[40000]", rows(page, "personalcontribution"));
        assertEquals("40000", Store.get().find("hcsi_sinsurbase", 501L).getDynamicObjectCollection("entryentity").get(0)
            .getString("numvalue"));
        // Edit alone leaves the row's effective date locked, and only modifyafteraudit unlocks it.
        page.operate("edit");
        assertFalse(page.isEnabled("entrybsed", 0));
        page.operate("modifyafteraudit");
        assertTrue(page.isEnabled("entrybsed", 0));
        // A new effective date of 2024-06-01 ends base 501 the day before, on 2024-05-31, and
        // clears its current flag.
        page.setValue("entrybsed", date("2024-06-01"), 0).setValue("personalcontribution", new BigDecimal(9000), 0)
            .operate("saveafteraudit");
        DynamicObject base = Store.get().find("hcsi_sinsurbase", 501L);
        assertEquals("2024-05-31|false", SITDateTimeUtils.formatDate(base.getDate("bsled")) + "|" + base.getBoolean("iscurrentversion"));
        assertEquals("[9000|2024-06-01]", rows(his(), "personalcontribution", "entrybsed"));
        // A second dated change must still leave just one current base of type 51.
        page.setValue("entrybsed", date("2024-09-01"), 0).setValue("personalcontribution", new BigDecimal(9500), 0)
            .operate("saveafteraudit");
        assertEquals(1, currentBases(51L));
        assertEquals("[9500|2024-09-01]", rows(his(), "personalcontribution", "entrybsed"));
        // An older, non-current record of file 201 and a current record of file 202: the version
        // list shows 401 and then the older record, without file 202's.
        long old = row("hcsi_sinsurfilestd", "sinsurfile", 201L, "sinsurstd", 72L, "iscurrentversion", false).getLong("id");
        row("hcsi_sinsurfilestd", "sinsurfile", 202L, "sinsurstd", 72L, "iscurrentversion", true);
        page.operate("showhisversion");
        assertEquals(Arrays.asList(401L, old), page.lastShown().getRows().stream().map(DynamicObject::getPkValue).collect(toList()));
    }

    @Test
    void anotherStandardRebuildsRowsFromTheOriginalData() {
        // Called before his() so that the page's first save is already recorded.
        List<OperateOption> saved = saves();
        FormView page = his();
        page.setValue("personalcontribution", new BigDecimal(6000), 0).setValue("sinsurstd", 72L);
        assertEquals("切换参保标准，会刷新险种结构，是否继续？", page.getConfirm());
        page.answer(YES);
        // The typed 6000 is discarded: the rows are rebuilt with the stored 8000 and standard 72's
        // upper limit of 25000.
        assertEquals("[8000|25000|501]", rows(page, "personalcontribution", "personalupperlimit", "entrypkvalue"));
        page.operate("saveafteraudit");
        page.operate("saveafteraudit");
        // Only the first save after the switch carries sinsurstdchange; the second has none.
        assertEquals("true", saved.get(0).getVariableValue("sinsurstdchange"));
        assertNull(saved.get(1).getVariableValue("sinsurstdchange"));
        // Moving the start to 2022-06-01 needs a confirmation and then standard 72 again; both the
        // header and the row end on 2022-12-31.
        page.setValue("bsed", date("2022-06-01")).answer(YES).setValue("sinsurstd", 72L);
        assertEquals(date("2022-12-31"), page.getModel().getValue("bsled"));
        assertEquals("[8000|2022-06-01|2022-12-31]", rows(page, "personalcontribution", "entrybsed", "entrybsled"));
    }

    @Test
    void sameStandardAgainRestoresTheOriginal() {
        Store.get().find("hcsi_sinsurfilestd", 401L).set("bsed", date("2024-02-01"));
        Store.get().find("hcsi_sinsurfilestd", 401L).set("bsled", date("2024-12-31"));
        FormView page = his();
        // A new header date must be confirmed, and it empties the rows until a standard is picked.
        page.setValue("bsed", date("2025-03-01"));
        assertEquals("变更生效日期，需重新选择参保标准，是否继续？", page.getConfirm());
        page.answer(YES);
        assertEquals("[]", rows(page, "welfaretypeid"));
        // 71 is the stored standard, so the page reports no change and restores bsed, both stored
        // rows (51 insured with 8000, 52 not insured) with their dates, and an editable row date.
        page.setValue("sinsurstd", 71L);
        assertEquals(Collections.singletonList("参保标准未更换，无需生成新版本。"), page.notifications("error"));
        assertEquals(date("2024-02-01"), page.getModel().getValue("bsed"));
        assertEquals("[51|8000|true|2024-02-01|2024-12-31, 52|null|false|2024-02-01|2024-12-31]",
            rows(page, "welfaretypeid", "personalcontribution", "insured", "entrybsed", "entrybsled"));
        assertTrue(page.isEnabled("entrybsed", 0));
    }

    @Test
    void anEarlierDateEndsBeforeTheNextVersionOfAnotherStandard() {
        // Record 401 and base 501 start on 2024-02-01, and a standard-72 record of the same file
        // covers 2023-05-01 to 2024-01-31.
        Store.get().find("hcsi_sinsurfilestd", 401L).set("bsed", date("2024-02-01"));
        row("hcsi_sinsurfilestd", "sinsurfile", 201L, "sinsurstd", 72L, "bsed", date("2023-05-01"), "bsled", date("2024-01-31"));
        Store.get().find("hcsi_sinsurbase", 501L).set("bsed", date("2024-02-01"));
        FormView page = his();
        page.setValue("bsed", date("2023-01-01")).answer(YES).setValue("sinsurstd", 71L);
        // The end date is the day before the standard-72 record starts.
        assertEquals(date("2023-04-30"), page.getModel().getValue("bsled"));
        page.operate("saveafteraudit");
        for (DynamicObject base : Store.get().query("hcsi_sinsurbase", new QFilter("sinsurfile", "=", 201L))) {
            assertFalse(base.getDate("bsled").before(base.getDate("bsed")));
        }
        assertEquals("1|1", currentBases(51L) + "|" + currentBases(52L));
        assertEquals("[8000|2023-01-01|2023-04-30, null|2023-01-01|2023-04-30]",
            rows(his(), "personalcontribution", "entrybsed", "entrybsled"));
    }

    @Test
    void entryDateInsideOrOutsideTheHeaderDates() {
        FormView page = his();
        // Without a row date the upper and lower limits are both cleared.
        page.setValue("entrybsed", null, 0);
        assertEquals("[null|null]", rows(page, "personalupperlimit", "companylowerlimit"));
        page.setValue("entrybsed", date("2024-06-01"), 0);
        assertEquals("[30000|5000|2999-12-31]", rows(page, "personalupperlimit", "companylowerlimit", "entrybsled"));
        // 2022-06-01 lies before the header range of 2023-01-01 to 2999-12-31, so a tip is shown.
        page.setValue("entrybsed", date("2022-06-01"), 0);
        assertEquals("变更生效日期不允许超出本档案参保标准的生失效日期：[2023-01-01,2999-12-31]", page.notifications("tip").get(0));
        // File 203's current insured base of type 51 from 2025-01-01 overlaps a row starting
        // 2025-03-01, so the second tip names that file.
        row("hcsi_sinsurbase", "sinsurfile", 203L, "welfaretype", 51L, "bsed", date("2025-01-01"), "insured", true,
            "iscurrentversion", true);
        page.setValue("entrybsed", date("2025-03-01"), 0);
        assertEquals("同时间段内，该险种在人员社保档案：F003中已参保，不可重复参保。", page.notifications("tip").get(1));
        // Neither rejected date is kept: the row stays on 2024-06-01, is no longer insured and has
        // its contribution locked.
        assertEquals("[2024-06-01|false]", rows(page, "entrybsed", "insured"));
        assertFalse(page.isEnabled("personalcontribution", 0));
    }

    @Test
    void trialFillsTheEditableBases() {
        grant("hcsi", "hcsi_genbasesingle", "x");
        FormView file = openPk("hcsi_sinsurfile", 201L);
        // The row is unticked and moved first, so the trial's reset of both values can be seen.
        FormView page = his(file).setValue("insured", false, 0).setValue("entrybsed", date("2024-06-01"), 0);
        page.operate("donothing_create_base");
        // donothing_create_base opens another page, whose donothing_cal runs the calculation and
        // reports to the file view.
        page.lastShown().operate("donothing_cal");
        assertEquals(Collections.singletonList("计算成功。"), file.notifications("success"));
        // The trial fills 8000 for both contributions, ticks the row again and puts its date back
        // to 2023-01-01; afterwards the contribution is editable and the date is locked.
        assertEquals("[8000|8000|true|2023-01-01]", rows(page, "personalcontribution", "companycontribution", "insured", "entrybsed"));
        assertTrue(page.isEnabled("personalcontribution", 0) && !page.isEnabled("entrybsed", 0));
    }

    @Test
    void trialNeedsDateAndStandardAndShowsItsError() {
        grant("hcsi", "hcsi_genbasesingle", "x");
        row("sitbs_sinsurstd", "id", 73L, "number", "S3", "org", 1L, "stdentryentity", Arrays.asList(map("insurtype", 51L)));
        FormView file = openPk("hcsi_sinsurfile", 201L);
        // Clearing the standard needs a confirmation, and the trial then stops with a tip.
        FormView page = his(file).setValue("sinsurstd", null).answer(YES);
        page.operate("donothing_create_base");
        assertEquals("请按要求填写“生效日期”和“参保标准”。", page.notifications("tip").get(0));
        // Standard 73 has only one entry, type 51, and no version on the base's date, so the
        // calculation fails on the file view; the row keeps 8000 and has no upper limit.
        page.setValue("sinsurstd", 73L).operate("donothing_create_base");
        page.lastShown().operate("donothing_cal");
        assertEquals(Collections.singletonList("参保标准在基数生效日期无可用版本。"), file.notifications("error"));
        assertEquals("[8000|null]", rows(page, "personalcontribution", "personalupperlimit"));
    }
}
