/*
 * Checks the import start page: the import mode picks the template form passed as BillFormId, the
 * single key field offered and which of the three radio hints is visible, and OK only starts the
 * import once import permission is granted. check asserts all of these for one mode, and setValue
 * returns the page, so modes can be changed and checked in one chain.
 */
package kd.sit.hcsi.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.stub.FormView;
import kd.sit.hcsi.Fixture;

class SinsurFileImportStartPluginTest extends Fixture {
    private static final String FORM = "hcsi_sinsurfileimportstart";

    @Test
    void modeChoosesTemplateKeyAndRadio() {
        FormView v = open(FORM, "keyfields", "new");
        assertEquals("new", v.getModel().getValue("importtype"));
        check(v, "hcsi_sinsurfile_imp", "number", "radionew");
        check(v.setValue("importtype", "overridefile"), "hcsi_sinsurfile", "number", "radiofile");
        check(v.setValue("importtype", "overrideperson"), "hcsi_sinsurperson", "placeofwelfare", "radioperson");
        check(v.setValue("importtype", "new"), "hcsi_sinsurfile_imp", "number", "radionew");
        // a cleared mode leaves the page as it was
        check(v.setValue("importtype", null), "hcsi_sinsurfile_imp", "number", "radionew");
    }

    /**
     * The key combo must hold exactly one item equal to the key value, and only the named radio
     * may be visible; r is the assertion message, so a failure names the radio.
     */
    private static void check(FormView v, String template, String key, String radio) {
        assertEquals(template, v.getFormShowParameter().getCustomParam("BillFormId"));
        assertEquals(key, v.getModel().getValue("keyfields"));
        List<ComboItem> items = v.<ComboEdit>getControl("keyfields").getComboItems();
        assertEquals(1, items.size());
        assertEquals(key, items.get(0).getValue());
        for (String r : new String[] {"radionew", "radiofile", "radioperson"}) {
            assertEquals(r.equals(radio), v.isVisible(r), r);
        }
    }

    @Test
    void okNeedsImportPermission() {
        FormView v = open(FORM, "keyfields", "overridefile").click("btnok");
        assertEquals(Arrays.asList("无“人员社保档案”的“导入”权限，请联系管理员。"), v.notifications("error"));
        // The refused OK records no importStarted state.
        assertNull(v.getState().get("importStarted"));
        grant("2AXKDRPJUQ77", "hcsi_sinsurfile", "4730fc9f000003ae");
        // After the grant, OK stores the template form of the override-file mode as importStarted.
        assertEquals("hcsi_sinsurfile", v.click("btnok").getState().get("importStarted"));
    }
}
