/*
 * Opens pages related to an insurance file from a form view. openFileBase shows the file itself
 * and passes its id and current standard id as relateFileIds. showRelatedPage opens a page
 * configured under relatedPages in metadata for the file behind the current view. queryFile reads
 * a few status fields for a batch of files. Both page-opening paths open their page in a new main
 * tab.
 */
package kd.sit.hcsi.business.file;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员社保档案服务
 */
public class SinsurFileServiceHelper {

    private SinsurFileServiceHelper() {
    }

    /**
     * 打开社保档案。relateFileIds 传档案id及其当前参保标准id，供参保标准页面读取。
     *
     * @param file   社保档案，为null时不打开
     * @param view   发起的页面
     * @param isEdit true 编辑状态打开，false 查看状态打开
     */
    public static void openFileBase(DynamicObject file, IFormView view, boolean isEdit) {
        // A null file opens nothing and returns quietly.
        if (file == null) {
            return;
        }
        long fileId = file.getLong("id");
        Map<String, String> relateFileIds = new HashMap<>(2);
        relateFileIds.put("hcsi_sinsurfile", String.valueOf(fileId));
        // Only the current-version standard assignment is passed on; with none, the map holds only
        // the file id.
        QFilter filter = new QFilter("sinsurfile", "=", fileId).and("iscurrentversion", "=", Boolean.TRUE);
        DynamicObject fileStd = new HRBaseServiceHelper("hcsi_sinsurfilestd").queryOne("id", filter.toArray());
        if (fileStd != null) {
            // Both the file id and the assignment pk are passed as strings.
            relateFileIds.put("hcsi_sinsurfilestd", String.valueOf(fileStd.getPkValue()));
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hcsi_sinsurfile");
        parameter.setPkId(fileId);
        // The same form opens for editing or viewing depending on the flag; the pk selects which
        // file is loaded.
        parameter.setStatus(isEdit ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("relateFileIds", relateFileIds);
        view.showForm(parameter);
    }

    /**
     * Loads only the four listed fields on the returned objects; an empty id list gives an empty
     * result.
     */
    public static DynamicObject[] queryFile(List<Long> fileIds) {
        return new HRBaseServiceHelper("hcsi_sinsurfile").query("id,status,sinsurstatus,bsed",
                new QFilter[]{new QFilter("id", "in", fileIds)});
    }

    /**
     * 打开元数据 relatedPages 中以 code 登记的页面，针对该页面的社保档案：
     * {"relatedPages": {"20013s": {"formId": "bos_list", "billFormId": "hcsi_sinsurfilestd",
     * "customParams": {...}}}}。有 billFormId 时以列表打开，只显示该档案的行（sinsurfile）；
     * 页面都收到 sinsur_file_id。
     */
    @SuppressWarnings("unchecked")
    public static void showRelatedPage(String code, IFormView view) {
        // An unknown code opens nothing.
        Map<String, Object> page = (Map<String, Object>) Metadata.get().section("relatedPages").get(code);
        if (page == null) {
            return;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // Works both from a bill linked to a file, using its sinsurfile reference, and from the
        // file form itself, using its own id.
        long fileId = dataEntity.containsProperty("sinsurfile") ? dataEntity.getLong("sinsurfile.id") : dataEntity.getLong("id");
        String billFormId = (String) page.get("billFormId");
        // A list parameter is needed to set the bill and its filter; without billFormId a plain
        // form parameter is used.
        FormShowParameter parameter = billFormId == null ? new FormShowParameter() : new ListShowParameter();
        if (billFormId != null) {
            ((ListShowParameter) parameter).setBillFormId(billFormId);
            ((ListShowParameter) parameter).getListFilterParameter().setFilter(new QFilter("sinsurfile", "=", fileId));
        }
        // A missing formId leaves the parameter's own default.
        if (page.get("formId") != null) {
            parameter.setFormId((String) page.get("formId"));
        }
        if (page.get("customParams") instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) page.get("customParams"));
        }
        // Set after the metadata params, so it holds the file id even if customParams carries the
        // same key.
        parameter.setCustomParam("sinsur_file_id", fileId);
        // Page P1, code 20013s and file 42 give P120013s42, so opening the same page for the same
        // file from the same view always yields the same page id.
        parameter.setPageId(view.getPageId() + code + fileId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
