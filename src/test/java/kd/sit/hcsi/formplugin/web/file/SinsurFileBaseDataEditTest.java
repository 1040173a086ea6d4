/*
 * Checks that the file link on a base calculation detail row opens file 201 in view mode in a new
 * main tab, and passes relateFileIds holding the file and its standard 401.
 */
package kd.sit.hcsi.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.stub.FormView;
import kd.sit.hcsi.Fixture;

class SinsurFileBaseDataEditTest extends Fixture {
    @Test
    void detailLinkOpensTheFile() {
        Object detail = row("hcsi_basecaldetail", "sinsurfile", 201L, "calstatus", "1").getPkValue();
        FormView file = openPk("hcsi_basecaldetail", detail).viewDetail("sinsurfile", 0).lastShown();
        BaseShowParameter p = (BaseShowParameter) file.getFormShowParameter();
        assertEquals("F001", file.getModel().getDataEntity().getString("number"));
        assertEquals("201 VIEW MainNewTabPage", p.getPkId() + " " + p.getStatus() + " " + p.getOpenStyle().getShowType());
        assertEquals(map("hcsi_sinsurfile", "201", "hcsi_sinsurfilestd", "401"), p.getCustomParam("relateFileIds"));
    }
}
