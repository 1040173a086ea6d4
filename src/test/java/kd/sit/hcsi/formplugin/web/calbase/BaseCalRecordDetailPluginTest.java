/*
 * Tests that the record view embeds a list of calculation details belonging only to the opened
 * record.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static java.util.stream.Collectors.toList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.sit.hcsi.Fixture;

class BaseCalRecordDetailPluginTest extends Fixture {
    @Test
    void embedsOnlyItsOwnDetails() {
        // Two records, each with details; detail 613 belongs to record 602 and must not appear.
        row("hcsi_basecalrecord", "id", 601L, "number", "JSJL1", "total", 2);
        row("hcsi_basecalrecord", "id", 602L, "number", "JSJL2", "total", 1);
        row("hcsi_basecaldetail", "id", 611L, "record", 601L, "sinsurfile", 201L, "calstatus", "1");
        row("hcsi_basecaldetail", "id", 612L, "record", 601L, "sinsurfile", 203L, "calstatus", "2");
        row("hcsi_basecaldetail", "id", 613L, "record", 602L, "sinsurfile", 203L, "calstatus", "2");
        // The embedded list is the last form shown by the record view opened for pk 601. It uses
        // the no-search list form over hcsi_basecaldetail, placed inside detailflex.
        FormView list = openPk("hcsi_baserecodeview", 601L).lastShown();
        ListShowParameter parameter = (ListShowParameter) list.getFormShowParameter();
        assertEquals("sitbp_nosearch_list", parameter.getFormId());
        assertEquals("hcsi_basecaldetail", parameter.getBillFormId());
        assertEquals(ShowType.InContainer, parameter.getOpenStyle().getShowType());
        assertEquals("detailflex", parameter.getOpenStyle().getTargetKey());
        assertEquals("[611, 612]", list.getRows().stream().map(DynamicObject::getPkValue).collect(toList()).toString());
    }
}
