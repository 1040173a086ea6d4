/*
 * Tests the page that adds a social insurance standard to a file, opened as a child of file 201's
 * form so that a save can update the parent's relateFileIds. page opens it with the file id in
 * sinsur_file_id and keeps the parent in file; ready then picks start date 2024-01-01 and standard
 * 71, which fills a pension row and a medical row. bases reads back the current base rows stored
 * under the standard id the parent holds after a save. Tests edit store rows directly, such as
 * moving standard 72 to org 2 or toggling base 502's insured flag, to change what the page finds.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static kd.bos.form.MessageBoxResult.No;
import static kd.bos.form.MessageBoxResult.Yes;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Extensions;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;
import kd.sit.hcsi.Fixture;

class SinSurFileStdAddNewEditTest extends Fixture {
    /**
     * Reassigned on every page call, so bases and the parent checks always refer to the latest
     * page's parent.
     */
    private FormView file;

    /** The adding page, opened from file 201's form (which holds relateFileIds). */
    private FormView page(Long fileId) {
        // The parent holds only the file id in relateFileIds; after a save it also holds the new
        // standard id.
        file = openPk("hcsi_sinsurfile", 201L, "relateFileIds", map("hcsi_sinsurfile", "201"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcsi_sinsurfilestd");
        parameter.setCustomParam("sinsur_file_id", fileId);
        return Host.open(parameter, file);
    }

    /** The page with bsed 2024-01-01 and standard 71 chosen. */
    private FormView ready() {
        FormView v = page(201L).setValue("bsed", date("2024-01-01"));
        return v.setValue("sinsurstd", 71L);
    }

    private static List<DynamicObject> rows(FormView v) {
        return v.getModel().getEntryEntity("entryentity");
    }

    private static Object value(FormView v, String key) {
        return v.getModel().getDataEntity().get(key);
    }

    /** The current bases of file 201 that the page's save wrote, as "type|insured|personal|company". */
    private List<String> bases() {
        Object pk = file.getFormShowParameter().<Map<String, String>>getCustomParam("relateFileIds").get("hcsi_sinsurfilestd");
        // Keeps only current bases of the standard saved last; each value row adds one numvalue,
        // so an uninsured type with no values yields just type|false, as 52|false below.
        return Store.get().query("hcsi_sinsurbase", new QFilter("sinsurfilestd", "=", Long.valueOf(pk.toString())),
            new QFilter("iscurrentversion", "=", Boolean.TRUE)).stream().map(base -> base.getLong("welfaretype.id") + "|"
            + base.getBoolean("insured") + base.getDynamicObjectCollection("entryentity").stream()
            .map(value -> "|" + value.getString("numvalue")).collect(Collectors.joining())).collect(Collectors.toList());
    }

    @Test
    void openingSetsFile() {
        assertEquals(201L, page(201L).getModel().getDataEntity().getLong("sinsurfile.id"));
    }

    @Test
    void bsedChangeFillsOrAsks() {
        FormView v = page(201L).setValue("bsed", date("2024-01-01"));
        // With standards 71 and 72 both available, none is chosen automatically.
        assertNull(value(v, "sinsurstd"));
        Store.get().find("sitbs_sinsurstd", 72L).set("org", 2L);
        v.setValue("bsed", date("2024-02-01"));
        assertEquals(71L, v.getModel().getDataEntity().getLong("sinsurstd.id"));
        // With 72 moved to another org only 71 is left, and the date change fills it in along with
        // its two type rows.
        assertEquals(2, rows(v).size());
        v.setValue("bsed", date("2024-03-01"));
        // Once a standard is chosen, a new date asks before clearing it.
        assertEquals("变更生效日期，需重新选择参保标准，是否继续？", v.getConfirm());
        v.answer(No);
        assertEquals(date("2024-02-01"), value(v, "bsed"));
        // No restores the previous date and keeps the rows.
        assertEquals(2, rows(v).size());
        v.setValue("bsed", date("2024-03-01")).answer(Yes);
        assertNull(value(v, "sinsurstd"));
        // Yes applies the date and clears the standard and its rows.
        assertTrue(rows(v).isEmpty());
        v.setValue("bsed", null);
        // Clearing the date is undone, and the last date stays.
        assertEquals(date("2024-03-01"), value(v, "bsed"));
    }

    @Test
    void standardF7() {
        FormView v = page(201L);
        assertNull(v.f7("sinsurstd"));
        // Without a start date the picker does not open, and a tip asks for the date first.
        assertEquals("请先维护生效日期。", v.notifications("tip").get(0));
        v.setValue("bsed", date("2019-01-01"));
        assertNull(v.f7("sinsurstd"));
        // On 2019-01-01 no standard applies, and a second tip explains that.
        assertEquals("此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。", v.notifications("tip").get(1));
        v.setValue("bsed", date("2024-01-01"));
        // On 2024-01-01 both standards 71 and 72 are offered.
        assertEquals(2, v.f7("sinsurstd").getRows().size());
        Store.get().find("sitbs_sinsurstd", 72L).set("org", 2L);
        v.setValue("sinsurstd", 71L).setValue("bsed", date("2024-02-01"));
        // With 71 chosen and 72 moved away, the first picker call after this date change opens
        // nothing.
        assertNull(v.f7("sinsurstd"));
        List<DynamicObject> offered = v.f7("sinsurstd").getRows();
        assertEquals(1, offered.size());
        // The next call offers standard 71 alone.
        assertEquals(71L, offered.get(0).getPkValue());
    }

    @Test
    void choosingStandardBuildsRows() {
        // an extension registered for the base values replaces the pension's personal base
        Extensions.register(SinSurFileBaseReplaceNumValueEvent.class.getName(), e -> ((SinSurFileBaseReplaceNumValueEvent) e)
            .getSinSurFileBaseDtos().get(0).getSinSurFileBaseEntDtos().get(0).getInsuranceItemDtos().get(0).setInsurancePropValue("9000"));
        // The registered extension runs while ready fills the rows, so the first row's personal
        // base reads 9000.
        FormView v = ready();
        DynamicObject pension = rows(v).get(0);
        assertEquals("9000", pension.getString("personalcontribution"));
        DynamicObject medical = rows(v).get(1);
        assertEquals("养老保险", pension.getString("welfaretype"));
        assertEquals("30000", pension.getString("personalupperlimit"));
        // Row 0 is pension with personal upper limit 30000; row 1 is medical with company lower
        // limit 9000.
        assertEquals("9000", medical.getString("companylowerlimit"));
        assertTrue(pension.getBoolean("insured"));
        assertFalse(medical.getBoolean("insured"));
        assertTrue(v.isEnabled("personalcontribution", 0) && v.isEnabled("companycontribution", 0));
        assertFalse(v.isEnabled("companycontribution", 1));
        // Pension starts insured with both bases editable, medical starts uninsured with its
        // company base locked, and row 0's start date is locked.
        assertFalse(v.isEnabled("entrybsed", 0));
    }

    @Test
    void replacingAndClearingStandardAsk() {
        FormView v = ready().setValue("sinsurstd", 72L);
        // Switching standards asks first, because the type rows would be rebuilt.
        assertEquals("切换参保标准，会刷新险种结构，是否继续？", v.getConfirm());
        v.answer(No);
        assertNull(v.getConfirm());
        assertEquals(71L, v.getModel().getDataEntity().getLong("sinsurstd.id"));
        // No clears the confirm and keeps 71 and its two rows.
        assertEquals(2, rows(v).size());
        v.setValue("sinsurstd", 72L).answer(Yes);
        assertEquals("25000", rows(v).get(0).getString("personalupperlimit"));
        // Yes rebuilds the rows from standard 72: one type with personal upper limit 25000.
        assertEquals(1, rows(v).size());
        v.setValue("sinsurstd", null);
        // Clearing the standard also asks, because it would empty the bases.
        assertEquals("删除参保标准，会清空险种基数，是否继续？", v.getConfirm());
        v.answer(No);
        // No keeps standard 72.
        assertEquals(72L, v.getModel().getDataEntity().getLong("sinsurstd.id"));
        v.setValue("sinsurstd", null).answer(Yes);
        assertNull(value(v, "sinsurstd"));
        // Yes clears both the standard and the rows.
        assertTrue(rows(v).isEmpty());
    }

    @Test
    void tickingInsured() {
        FormView v = ready().setValue("personalcontribution", 8000, 0).setValue("insured", false, 0);
        assertNull(rows(v).get(0).get("personalcontribution"));
        // Unticking insured on row 0 clears the 8000 entered there and locks its personal base.
        assertFalse(v.isEnabled("personalcontribution", 0));
        DynamicObject other = Store.get().find("hcsi_sinsurbase", 502L);
        other.set("insured", false);
        v.setValue("insured", true, 1);
        // While base 502 is not insured, ticking row 1 succeeds and unlocks only the company base.
        assertTrue(v.isEnabled("companycontribution", 1) && !v.isEnabled("personalcontribution", 1));
        other.set("insured", true);
        v.setValue("insured", false, 1).setValue("insured", true, 1);
        // With 502 insured again, re-ticking row 1 is refused with a tip naming file F003.
        assertEquals("同时间段内，该险种在人员社保档案：F003中已参保，不可重复参保。", v.notifications("tip").get(0));
        // The refused tick is reverted, so row 1 stays uninsured.
        assertFalse(rows(v).get(1).getBoolean("insured"));
        v.setValue("insured", true, 0);
        // Re-ticking row 0 makes its personal base editable again.
        assertTrue(v.isEnabled("personalcontribution", 0));
    }

    @Test
    void saveWritesBasesAndParent() {
        Store.get().delete("hcsi_sinsurfilestd", 401L);
        FormView v = ready().setValue("personalcontribution", 9000, 0).setValue("companycontribution", 8000, 0);
        assertTrue(v.operate("save").isSuccess());
        DynamicObject ended = Store.get().find("hcsi_sinsurbase", 501L);
        // The save ends the earlier base 501 on 2023-12-31, the day before the new start
        // 2024-01-01, and marks it non-current.
        assertEquals(date("2023-12-31") + "|false", ended.getDate("bsled") + "|" + ended.getBoolean("iscurrentversion"));
        Map<String, String> ids = file.getFormShowParameter().getCustomParam("relateFileIds");
        DynamicObject saved = Store.get().find("hcsi_sinsurfilestd", ids.get("hcsi_sinsurfilestd"));
        assertEquals(71L, saved.getLong("sinsurstd.id"));
        // The parent's relateFileIds now holds the new standard row, which stores standard 71 but
        // no entry rows; the values live in base rows instead.
        assertTrue(saved.getDynamicObjectCollection("entryentity").isEmpty());
        // Pension is stored insured with 9000 and 8000, medical uninsured with no values.
        assertEquals(Arrays.asList("51|true|9000|8000", "52|false"), bases());
        assertEquals(2, rows(v).size());
        // After saving, the page keeps its rows and the entered values.
        assertEquals("9000", rows(v).get(0).getString("personalcontribution"));
        // the file opened again from the list holds the saved standard, which its history page shows
        Map<String, String> reopened = Host.openList("hcsi_sinsurfile").hyperLink("number", 201L).lastShown()
            .getFormShowParameter().getCustomParam("relateFileIds");
        assertEquals(ids.get("hcsi_sinsurfilestd"), reopened.get("hcsi_sinsurfilestd"));
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hcsi_sinsurfilestd");
        parameter.setPkId(reopened.get("hcsi_sinsurfilestd"));
        parameter.setCustomParams(map("relateFileIds", reopened, "sinsur_file_id", 201L, "ishispage", true));
        FormView his = Host.open(parameter, file);
        // Opened as a history page through ishispage, the saved row shows standard 71 and start
        // 2024-01-01.
        assertEquals(71L + "|" + date("2024-01-01"), his.getModel().getDataEntity().getLong("sinsurstd.id") + "|" + value(his, "bsed"));
        // The rows are rebuilt from the stored bases, with null values for the uninsured medical
        // type.
        assertEquals(Arrays.asList("9000|8000", "null|null"), rows(his).stream().map(row -> row.getString("personalcontribution")
            + "|" + row.getString("companycontribution")).collect(Collectors.toList()));
        Store.get().find("sitbs_sinsurstdversion", 81L).getDynamicObjectCollection("limitentry").get(0).set("value", 35000);
        v.operate("edit");
        // Raising the stored limit of standard version 81 to 35000 shows up once the page switches
        // to edit.
        assertEquals("35000", rows(v).get(0).getString("personalupperlimit"));
    }

    @Test
    void saveStops() {
        FormView v = page(null);
        assertFalse(v.operate("save").isSuccess());
        // Without a file id the save fails with the error saying the data no longer exists.
        assertEquals("数据已不存在，请刷新页面。", v.notifications("error").get(0));
        v = page(201L);
        assertFalse(v.operate("save").isSuccess());
        // Missing date and standard fail the save, and only the two existing bases remain.
        assertEquals("请填写“生效日期”，“参保标准”。", v.notifications("error").get(0));
        assertEquals(2, Store.get().query("hcsi_sinsurbase").size());
        v = ready().setValue("bsed", date("2024-02-01"));
        assertFalse(v.operate("save").isSuccess());
        // The date change leaves its confirm pending, so the save fails and no error page opens.
        assertNull(v.lastShown());
        v.answer(No).setValue("bsled", date("2023-01-01"));
        assertFalse(v.operate("save").isSuccess());
        // An end date before the start date gives a tip.
        assertEquals("生效时间不能大于失效时间。", v.notifications("tip").get(0));
        v.setValue("bsled", null).operate("save");
        // With no bases entered, the save opens an error page listing two errors.
        assertEquals(2, v.lastShown().getFormShowParameter().<List<?>>getCustomParam("errors").size());
        v.setValue("personalcontribution", 8000, 0).operate("save");
        // With only the personal base filled, the missing company base of pension is reported.
        assertEquals("养老保险的单位缴费基数未填写。", v.notifications("tip").get(1));
        Store.get().find("hcsi_sinsurbase", 502L).set("insured", false);
        v.setValue("insured", true, 1).setValue("companycontribution", 9000, 1).setValue("companycontribution", 8000, 0);
        // Base 502 is turned off just long enough to tick medical and fill its base, then turned
        // back on.
        Store.get().find("hcsi_sinsurbase", 502L).set("insured", true);
        // A new insured pension base on file 203 makes pension clash too, so both types now
        // conflict with F003.
        row("hcsi_sinsurbase", "sinsurfile", 203L, "welfaretype", 51L, "bsed", date("2023-01-01"), "insured", true,
            "iscurrentversion", true);
        assertFalse(v.operate("save").isSuccess());
        // The error page lists one clash for each type.
        assertEquals(Arrays.asList("同时间段内，养老保险在人员社保档案：F003中已参保，请将参保开关关闭。",
            "同时间段内，医疗保险在人员社保档案：F003中已参保，请将参保开关关闭。"),
            v.lastShown().getFormShowParameter().<List<?>>getCustomParam("errors"));
        // None of the failed saves added a standard row, so only the single existing one remains.
        assertEquals(1, Store.get().query("hcsi_sinsurfilestd").size());
    }

    @Test
    void limitsConfirmAndRounding() {
        FormView v = ready().setValue("companycontribution", 8000, 0).setValue("personalcontribution", "123456789012.4", 0);
        v.operate("save");
        // A 12-digit personal base first asks whether to continue past the upper limit.
        assertEquals("“养老保险个人缴费基数”超出个人缴费基数上限。\n是否继续？", v.getConfirm());
        v.answer(Yes);
        // After Yes it is refused for exceeding the 11-digit length.
        assertEquals("养老保险的个人缴费基数超出系统限制最大长度11位，输入失败。", v.notifications("tip").get(0));
        v.setValue("personalcontribution", "30000.4", 0).operate("save");
        v.answer(No);
        // 30000.4 also exceeds the 30000 limit, and answering No saves nothing.
        assertEquals(1, Store.get().query("hcsi_sinsurfilestd").size());
        v.operate("save");
        v.answer(Yes);
        assertEquals("已根据参保标准中设置的舍位方式处理各险种基数。", v.notifications("tip").get(1));
        // Answering Yes saves after rounding by the standard's rounding rule, so 30000.4 is stored
        // as 30000 and a tip says so.
        assertEquals("51|true|30000|8000", bases().get(0));
    }

    @Test
    void openedByPkOutsideTheHistoryPageReactsAsTheAddingPage() {
        FormView v = openPk("hcsi_sinsurfilestd", 401L, "sinsur_file_id", 201L,
            "relateFileIds", map("hcsi_sinsurfile", "201", "hcsi_sinsurfilestd", "401"));
        // Opened by pk 401 without ishispage, unticking still clears the base and locks it, as on
        // the adding page.
        v.setValue("insured", false, 0);
        assertNull(rows(v).get(0).get("personalcontribution"));
        assertFalse(v.isEnabled("personalcontribution", 0));
        Store.get().find("sitbs_sinsurstd", 72L).set("org", 2L);
        // The picker drops standard 72 once it belongs to another org.
        assertEquals(1, v.f7("sinsurstd").getRows().size());
        v.setValue("sinsurstd", 72L);
        assertEquals("切换参保标准，会刷新险种结构，是否继续？", v.getConfirm());
        v.answer(Yes);
        // Switching to 72 asks, and Yes rebuilds the rows with personal upper limit 25000.
        assertEquals("25000", rows(v).get(0).getString("personalupperlimit"));
    }
}
