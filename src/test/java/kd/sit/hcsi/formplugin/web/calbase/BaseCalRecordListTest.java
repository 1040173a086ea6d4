/*
 * Tests the hyperlink cells of the base calculation record list: the success link, the fail link
 * and links on other columns.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.stream.Collectors.toList;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.sit.hcsi.Fixture;

class BaseCalRecordListTest extends Fixture {
    @Test
    void successOpensItsBasesFailOpensTheRecordOthersNothing() {
        row("hcsi_basecalrecord", "id", 601L, "number", "JSJL1", "total", 2, "success", 1, "fail", 1);
        row("hcsi_basecalrecord", "id", 602L, "number", "JSJL2", "total", 1, "success", 0, "fail", 1);
        row("hcsi_basecaldetail", "record", 601L, "sinsurfile", 201L, "calstatus", "1");
        row("hcsi_basecaldetail", "record", 601L, "sinsurfile", 203L, "calstatus", "2");
        row("hcsi_basecaldetail", "record", 602L, "sinsurfile", 201L, "calstatus", "2");
        FormView list = Host.openList("hcsi_basecalrecord");
        // Record 601 has one detail with calstatus "1", and its success link lists row 501 of
        // hcsi_sinsurbase from the shared data.
        FormView bases = list.hyperLink("success", 601L).lastShown();
        assertEquals("hcsi_sinsurbase[501]", bases.getEntity() + bases.getRows().stream().map(DynamicObject::getPkValue).collect(toList()));
        // Record 602 has no detail with calstatus "1", so its success list is empty.
        assertTrue(list.hyperLink("success", 602L).lastShown().getRows().isEmpty());
        // Links on number and total open nothing; only the two success lists were shown.
        list.hyperLink("number", 601L).hyperLink("total", 601L);
        assertEquals(2, list.getShown().size());
        // The fail link opens the record itself in view status, in a new main tab.
        FormView view = list.hyperLink("fail", 601L).lastShown();
        BaseShowParameter parameter = (BaseShowParameter) view.getFormShowParameter();
        assertEquals("hcsi_baserecodeview", parameter.getFormId());
        assertEquals(601L, view.getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.VIEW, parameter.getStatus());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
    }
}
