/*
 * Overrides a base-data field's detail view: opening a row's detail loads the hcsi_sinsurfile
 * record with that row's primary key and passes it to SinsurFileServiceHelper.openFileBase.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 社保档案基础资料字段，查看详情时打开社保档案
 */
public class SinsurFileBaseDataEdit extends BasedataEdit {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileBaseDataEdit.class);

    public void viewDetail(Map<String, Object> param) {
        LOGGER.info("SinsurFileBaseDataEdit.viewDetail: begin to open social insurance file.");
        // rowKey must be in the parameter map as an Integer; if it is missing, the unboxing throws
        // NullPointerException.
        int rowKey = (Integer)param.get("rowKey");
        Object pkId = this.getPkId(rowKey);
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);
        SinsurFileServiceHelper.openFileBase(fileDyObj, this.getView(), false);
    }

}
