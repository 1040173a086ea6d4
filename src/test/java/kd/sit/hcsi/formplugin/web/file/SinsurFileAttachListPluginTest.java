/*
 * Checks that each view operation of the file list opens its page, or only a tip when the history
 * permission is missing, using last to reduce the page shown most recently to one comparable
 * string.
 */
package kd.sit.hcsi.formplugin.web.file;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.sit.hcsi.Fixture;

class SinsurFileAttachListPluginTest extends Fixture {
    /** The page the list showed last: form, bill form, show type, page id after the list's, rows (lists). */
    private static String last(FormView v) {
        FormView page = v.lastShown();
        FormShowParameter p = page.getFormShowParameter();
        // The list's own page id is removed from the shown page id, so only the suffix the
        // operation adds is compared; pages that are not lists give an empty row count.
        return asList(p.getFormId(), page.getBillFormId(), p.getOpenStyle().getShowType(), p.getPageId().replace(v.getPageId(), ""),
            page.isList() ? page.getRows().size() : "").toString();
    }

    @Test
    void viewOperationsOpenTheirPages() {
        // An extra non-current base for file 201 makes the history list show one row more than the
        // current list.
        row("hcsi_sinsurbase", "sinsurfile", 201L, "welfaretype", 51L, "iscurrentversion", false);
        FormView v = Host.openList("hcsi_sinsurfile");
        v.operate("donothing_viewsinsurbase");
        assertEquals("[bos_list, hcsi_sinsurbase, MainNewTabPage, currentsinsurbaselist, 2]", last(v));
        v.operate("donothing_viewhissinsurbase");
        assertEquals(asList("无“社保基数设置”的“历史版本信息”权限，请联系管理员。"), v.notifications("tip"));
        // The tip is the only effect, so the list has still shown just one page.
        assertEquals(1, v.getShown().size());
        grant("2AXKDRPJUQ77", "hcsi_sinsurbase", "2A5WA/Z4YAET");
        v.operate("donothing_viewhissinsurbase");
        assertEquals("[bos_list, hcsi_sinsurbase, MainNewTabPage, hissinsurbaselist1, 3]", last(v));
        v.operate("donothing_genbasebyrule");
        // The generated page id differs on each run, so the digits after page are masked.
        assertEquals("[hcsi_genbasepre, hcsi_genbasepre, Modal, page, ]", last(v).replaceAll("page\\d+", "page"));
        v.operate("donothing_viewbasecalrecord");
        assertEquals("[bos_list, hcsi_basecalrecord, MainNewTabPage, _basecalrecord, 0]", last(v));
    }
}
