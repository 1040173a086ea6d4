package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.InsuranceItemDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseEntDto;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 社保档案申报基数
 */
public abstract class SinSurFileStdEdit extends HRDataBaseEdit implements SITBaseConstants, BeforeF7SelectListener {

    // 回显参保时间变化
    public static final String CALL_BACK = "callBack";
    // 修改有效开始日期，重新获取参保标准
    public static final String CHANGE_BSED = "changeBsed";
    // 修改参保标准，重新获取险种结构数据
    public static final String CHANGE_SIN_SUR_STD = "changeSinSurStd";
    // 历史档案修改参保标准
    public static final String HIS_CHANGE_SIN_SUR_STD = "hisChangeSinSurStd";

    // 删除参保标准，清空险种基数
    public static final String DELETE_SIN_SUR_STD = "deleteSinSurStd";


    /**
     * Subscribes this plugin to the before-F7 event of the sinsurstd base-data control, so the
     * lookup for standards can be filtered or cancelled before it opens; beforeSinSurStdSelect
     * holds that filtering logic.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The control key "sinsurstd" must exist on the form and be a base-data field, or the cast
        // fails when the form registers its listeners.
        BasedataEdit sinSurStdControl = getControl("sinsurstd");
        sinSurStdControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The opener passes the file id as custom parameter "sinsur_file_id"; the cast requires it
        // to be a Long. Writing it into sinsurfile before binding is what lets every later method
        // read the file from dataEntity.getDynamicObject("sinsurfile").
        Long fileId = (Long) this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        this.getModel().setValue("sinsurfile", fileId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Reacts to two groups of operation keys: after a save it links the saved record back to
        // the parent form, and after edit or modifyafteraudit it recomputes the limit columns of
        // every row.
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // 保存成功后，回写父页面关联档案并刷新
        if (HRStringUtils.equals(operateKey, "save")
                || HRStringUtils.equals(operateKey, "saveafteraudit")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess() && HRStringUtils.equals(operateKey, "save")) {
                // When the form was opened without a parent view, the link-back is skipped and
                // only the refresh runs.
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // The parent must already carry a "relateFileIds" map; it is updated in place
                    // under key "hcsi_sinsurfilestd" with the first successfully saved primary
                    // key.
                    Map<String, String> relateFileIds = (Map<String, String>) parentView.getFormShowParameter().getCustomParam("relateFileIds");
                    relateFileIds.put("hcsi_sinsurfilestd", String.valueOf(operationResult.getSuccessPkIds().get(0)));
                    // Setting the map back and calling cacheFormShowParameter makes the parent's
                    // cached show parameter hold the new id; the same map is also put on this
                    // form's parameter so both views see one set of linked ids.
                    this.getView().getParentView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                    this.getView().getParentView().cacheFormShowParameter();
                    this.getView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                }
                // Reloads this form so it shows the record as stored after the save.
                this.getView().invokeOperation("refresh");
            }

        } else if (HRStringUtils.equals(operateKey, "modifyafteraudit")
                || HRStringUtils.equals(operateKey, "edit")) {
            // 编辑、修改操作后，刷新表格数据
            DynamicObject fileSinSurStd = this.getModel().getDataEntity();
            DynamicObject sinSurFile = fileSinSurStd.getDynamicObject("sinsurfile");

            // The place of welfare is derived from the file's welfare payer and feeds into the
            // limit lookup together with the person.
            Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long personId = sinSurFile.getLong("person.id");
            DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                List<Long> welfareTypeIds = new ArrayList<>(10);
                welfareTypeIds.add(welfareTypeId);
                Date entryBsed = dynamicObject.getDate("entrybsed");
                // Two rows with different entrybsed can resolve to different versions of the same
                // standard and therefore get different limits.
                DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper
                        .querySinSurStdVersion(entryBsed, sinSurStd.getLong("id"));
                // The result is keyed first by welfare type id and then by the system property id
                // taken from SYSTEM_WELFARE_TYPE_MAP; only this row's welfare type is requested,
                // so only that outer key is read back.
                Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper
                        .parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP,
                                sinSurStdVersion, personId, placeOfWelfareId, entryBsed);
                // The four limits are written straight into the row object rather than through the
                // model by index, so the grid is refreshed explicitly once the loop ends.
                dynamicObject.set("personalupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")));
                dynamicObject.set("personallowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")));
                dynamicObject.set("companyupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")));
                dynamicObject.set("companylowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")));
            }
            // Pushes all recomputed limit cells to the client in one refresh of the whole grid.
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the CHANGE_BSED answer is handled here; every other callback id reaches the default
        // case and is left to other handlers such as deleteSinSurStd.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case CHANGE_BSED:
                // Yes keeps the new effective date and drops the now-stale standard and grid.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // The marker must be stored before clearData: clearing sinsurstd raises its
                    // change, and propertyChangedSinSurStd, seeing the standard become null with
                    // this marker present, consumes it and clears silently instead of asking the
                    // delete question.
                    this.getPageCache().put(CHANGE_BSED, CHANGE_BSED);
                    clearData();
                } else {
                    // No puts the previous effective date back; customValue carries its epoch
                    // milliseconds as sent by propertyChangedBsed.
                    setTimeFieldOldValue(customValue);
                }
                // The pending-confirm flag, set while this dialog was open so
                // beforeSinSurStdSelect would cancel the lookup, is dropped whatever the answer.
                this.getPageCache().remove("propertyChangedConfirm");
                break;
            default:
                break;

        }

    }
    /******************************** 清空表格数据 *******************************/

    // 清空表格数据
    public void clearData() {
        // Clearing the standard goes through the model outside init so its change is raised and
        // handled like a user edit.
        this.getModel().setValue("sinsurstd", null);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the refresh of sinsurstd and the removal of all grid rows
        // so that the deletion itself raises no per-row change handling.
        model.beginInit();
        this.getView().updateView("sinsurstd");
        model.deleteEntryData("entryentity");
        model.endInit();
        // The grid is refreshed only after endInit so the client sees the emptied table.
        this.getView().updateView("entryentity");
    }

    /**
     * 回填日期字段值
     *
     * @param customValue 时间戳
     */
    private void setTimeFieldOldValue(String customValue) {
        // An empty value means there was no earlier date (propertyChangedBsed sends "" when the
        // old date was null), so nothing is restored and the new date stays.
        if (HRStringUtils.isEmpty(customValue)) {
            return;
        }
        // Restoring inside init keeps the write from raising another bsed change, which would
        // otherwise start propertyChangedBsed and its confirm dialog again.
        this.getModel().beginInit();
        // Long.parseLong expects the epoch-millisecond string built by propertyChangedBsed; any
        // other non-empty text throws NumberFormatException.
        this.getModel().setValue("bsed", new Date(Long.parseLong(customValue)));
        this.getModel().endInit();
        this.getView().updateView("bsed");
    }



    public void validateOtherFileInsured(DynamicObject sinSurFile,
                                         DynamicObject dynamicObject, int index,
                                         List<String> errorMessage) {
        // The lookup spans all files of the same person index, so it can find insurance for this
        // welfare type in another file over the row's entrybsed to entrybsled span.
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");
        DynamicObject welfareTypeInsuredFile = SinSurFileStdServiceHelper
                .welfareTypeInsuredFile(sinSurFileId, personIndexId,
                        dynamicObject.getLong("welfaretypeid"),
                        dynamicObject.getDate("entrybsed"),
                        dynamicObject.getDate("entrybsled"));
        // Any match becomes one message naming the welfare type and the other file's number; the
        // caller decides how the collected messages are shown.
        if (welfareTypeInsuredFile != null) {
            errorMessage.add(MessageFormat.format(ResManager
                            .loadKDString(
                                    "同时间段内，{0}在人员社保档案：{1}中已参保，请将参保开关关闭。",
                                    "SinSurFileStdEdit_1", "sit-hcsi-formplugin"),
                    dynamicObject.getString("welfaretype"),
                    welfareTypeInsuredFile.getString("number")));
        }
    }

    public void setEntryUpperLowerLimit(Date newBsed, int currentIndex) {
        // Recomputes the four limit columns against the standard version effective at newBsed
        // instead of each row's own date.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        long personId = sinSurFile.getLong("person.id");
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");

        List<Long> welfareTypeIds = new ArrayList<>(10);

        // One version query serves the whole call because every row is judged at the same newBsed.
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper
                .querySinSurStdVersion(newBsed, sinSurStd.getLong("id"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentIndex);
        welfareTypeIds.add(entryRowEntity.getLong("welfaretypeid"));
        // The limit map holds only the welfare type of the row at currentIndex, with the standard
        // version chosen by newBsed.
        Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper
                .parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP,
                        sinSurStdVersion, personId, placeOfWelfareId, newBsed);
        // A negative index takes the all-rows path, which writes by position; a non-negative index
        // updates just that row.
        if (currentIndex < 0) {
            //全部赋值
            int index = 0;
            // Rows are addressed by their position in the collection, so index must advance in
            // step with the loop.
            for (DynamicObject dynamicObject : entryEntity) {
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                this.getModel().setValue("personalupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), index);
                this.getModel().setValue("personallowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), index);
                this.getModel().setValue("companyupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), index);
                this.getModel().setValue("companylowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                        SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")), index);
                index++;
            }
            // The all-rows path refreshes each limit column over the whole grid rather than cell
            // by cell.
            this.getView().updateView("entryentity.personalupperlimit");
            this.getView().updateView("entryentity.personallowerlimit");
            this.getView().updateView("entryentity.companyupperlimit");
            this.getView().updateView("entryentity.companylowerlimit");

        } else {
            //单独单行赋值
            this.getModel().setValue("personalupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(
                    SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), currentIndex);
            this.getModel().setValue("personallowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(
                    SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), currentIndex);
            this.getModel().setValue("companyupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(
                    SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), currentIndex);
            this.getModel().setValue("companylowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(
                    SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")), currentIndex);
            this.getView().updateView("entryentity.personalupperlimit", currentIndex);
            this.getView().updateView("entryentity.personallowerlimit", currentIndex);
            this.getView().updateView("entryentity.companyupperlimit", currentIndex);
            this.getView().updateView("entryentity.companylowerlimit", currentIndex);
        }
    }


    /**
     * 设置基数失效日期
     *
     * @param newEntryBsed   新的基数生效日期
     * @param currentRowIndex 行号
     */
    public void setEntryBsled(Date newEntryBsed, int currentRowIndex) {
        // Looks up the file's stored base record for this row's welfare type effective at
        // newEntryBsed and takes its end date as the row's end date.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject entryRowEntity = this.getModel()
                .getEntryRowEntity("entryentity", currentRowIndex);
        DynamicObject sinSurFileBaseVersion = SinSurFileStdImportServiceHelper
                .querySinSurFileBases(newEntryBsed, entryRowEntity.getLong("welfaretypeid"), sinSurFile);
        // When no stored base covers the date, entrybsled keeps its current value; the cell is
        // still refreshed either way.
        if (sinSurFileBaseVersion != null) {
            this.getModel().setValue("entrybsled",
                    sinSurFileBaseVersion.getDate("bsled"), currentRowIndex);
        }
        this.getView().updateView("entryentity.entrybsled", currentRowIndex);
    }

    // 是否參保字段触发事件
    public void insuredPropertyChanged(ChangeData changeData, DynamicObject sinSurFile) {
        // The new value is unboxed, so the handler expects a non-null Boolean from the checkbox.
        Boolean insured = (Boolean) changeData.getNewValue();
        // The row is taken from the client selection, the first selected row, not from the change
        // data's own row index.
        int currentRowIndex = this.getCurrentRowIndex();
        if (insured) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long welfareTypeId = dynamicObject.getLong("welfaretypeid");
            // Welfare types configured as payable in several areas skip the duplicate-insurance
            // check entirely.
            boolean isAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea()
                    .contains(welfareTypeId);
            if (!isAllowedPayInMultipleArea) {
                DynamicObject insuredSinSurFile = SinSurFileStdServiceHelper
                        .welfareTypeInsuredFile(sinSurFile.getLong("id"),
                                sinSurFile.getLong("personindexid"), welfareTypeId,
                                dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
                // Another file already insures this welfare type over the row's date span, so the
                // tick is rejected.
                if (insuredSinSurFile != null) {
                    this.getView().showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("同时间段内，该险种在人员社保档案：%s中已参保，不可重复参保。",
                                    "SinSurFileStdEdit_5", "sit-hcsi-formplugin"),
                            insuredSinSurFile.getString("number")));
                    // Reverting inside init keeps the write from re-entering this handler with a
                    // false value, which would otherwise clear the contributions as an unticking
                    // would.
                    this.getModel().beginInit();
                    this.getModel().setValue("insured", false, currentRowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("insured", currentRowIndex);
                    // Returning here leaves the contribution fields in whatever enable state they
                    // had before the tick.
                    return;
                }
            }
            List<Long> welfareTypeIds = new ArrayList<>(10);
            welfareTypeIds.add(welfareTypeId);
            // Settings are fetched for this one welfare type; they say which contribution fields
            // the type uses, and only those are enabled.
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
                    .queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper
                            .FILED_INSURANCE_TYPE_ATTR_MAP.values());
            setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap,
                    currentRowIndex, welfareTypeId);
        } else {
            // Unticking clears both contributions through the model, not inside init, so those
            // clears are raised as normal changes, then locks both cells.
            this.getModel().setValue("personalcontribution", null, currentRowIndex);
            this.getModel().setValue("companycontribution", null, currentRowIndex);
            this.getView().setEnable(false, currentRowIndex,
                    new String[]{"personalcontribution",
                            "companycontribution"});
        }
    }

    /**
     * 清空上下限
     *
     * @param currentRowIndex 选中的分录行号
     */
    public void clearUpperLowerLimit(int currentRowIndex) {
        // Writing inside init stops the four null writes from raising change handling that could
        // recompute the limits being cleared.
        this.getModel().beginInit();
        this.getModel().setValue("personalupperlimit", null, currentRowIndex);
        this.getModel().setValue("personallowerlimit", null, currentRowIndex);
        this.getModel().setValue("companyupperlimit", null, currentRowIndex);
        this.getModel().setValue("companylowerlimit", null, currentRowIndex);
        this.getModel().endInit();
        // Refreshes use the bare field keys with the row index after endInit so the emptied cells
        // reach the client.
        this.getView().updateView("personalupperlimit", currentRowIndex);
        this.getView().updateView("personallowerlimit", currentRowIndex);
        this.getView().updateView("companyupperlimit", currentRowIndex);
        this.getView().updateView("companylowerlimit", currentRowIndex);
    }

    /**
     * 設置屬性舊值
     *
     * @param fieldKey        數據屬性
     * @param changeData      改變值
     * @param currentRowIndex 當前行號
     */
    public void setOldValue(String fieldKey, ChangeData changeData, int currentRowIndex) {
        // "propertyChange" is set to "false" before the old value is written back through the
        // model, ahead of the change that write raises.
        this.getPageCache().put("propertyChange", "false");
        // A negative row index means a header field; otherwise the value goes into that grid row.
        if (currentRowIndex < 0) {
            this.getModel().setValue(fieldKey, changeData.getOldValue());
            this.getView().updateView(fieldKey);
        } else {
            this.getModel().setValue(fieldKey, changeData.getOldValue(), currentRowIndex);
            this.getView().updateView(fieldKey, currentRowIndex);
        }
    }

    /**
     * 獲取當前行號
     *
     * @return 當前選中的分錄行號，如果沒有選中則返回-1
     */
    public int getCurrentRowIndex() {
        // Reads the grid selection from the client-side state of "entryentity", not from the
        // model's focused row.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0) {
            return -1;
        }
        // With several rows selected only the first listed one is returned.
        return rowIndexs[0];
    }

    /******************************** 险种基数舍位 *******************************/

    /**
     * 按照参保标准中设置的舍位方式，对已参保险种分录的基数进行舍位处理。
     */
    public void roundContribution( BeforeDoOperationEventArgs args ) {
        // Rounds each insured row's contribution bases by the truncation rule its standard version
        // sets, writing the rounded values back before the operation continues; it can cancel the
        // operation through args.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        // The place of welfare is resolved once for the file, though the person version it feeds
        // is looked up per row date.
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        // Standard versions are cached by row entrybsed, so rows sharing a start date share one
        // version lookup.
        Map<Date, DynamicObject> sinSurStdVersionMap = new HashMap<>(dynamicObjectCollection.size());

        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        // Attribute settings and insurance items are loaded once for every welfare type in the
        // grid, before the row loop.
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
                .queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);

        boolean flag = false;
        // 遍历分录行判断是否参保
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Rows that are not insured are left as entered, with no rounding and no length check.
            if (dynamicObject.getBoolean("insured")) {
                DynamicObject sinSurStdVersion = getSinSurStdVersion(sinSurStd, sinSurStdVersionMap, dynamicObject);
                // A row whose date has no standard version is skipped rather than failing the
                // operation.
                if (sinSurStdVersion == null) {
                    continue;
                }
                // The person's social-insurance version at the row's start date feeds the
                // truncation lookup, which can depend on the person's dimension values.
                DynamicObject sinSurPersonVersion = SinSurFileStdServiceHelper.querySinSurPersonVersion(dynamicObject.getDate("entrybsed"), sinSurFile.getLong("person.id"), placeOfWelfareId);
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    Long insuranceTypeId = mapEntry.getValue();
                    // Only contribution fields the welfare type uses are processed; the Boolean is
                    // unboxed, so each type in the grid needs an entry for each attribute id.
                    if (welfareTypeInsuranceTypeAttrMap.get(welfareTypeId).get(insuranceTypeId)) {
                        // A field without a matching insurance item in the welfare type's
                        // configuration cannot have a truncation rule and is skipped.
                        if (insuranceItemMap.get(welfareTypeId) == null || insuranceItemMap.get(welfareTypeId).get(insuranceTypeId) == null) {
                            continue;
                        }
                        long insuranceItemId = insuranceItemMap.get(welfareTypeId).get(insuranceTypeId).getLong("id");
                        // Rounding applies only when the version defines truncation for this
                        // welfare type and insurance item.
                        if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                            String truncationCode;
                            boolean stdDim = SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId);
                            // Under a dimension-based standard an empty truncation code means no
                            // unique standard row matched the person's dimension values, which
                            // blocks the whole operation.
                            if (stdDim) {
                                truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, true, welfareTypeId, insuranceItemId);
                                if (HRStringUtils.isEmpty(truncationCode)) {
                                    args.setCancel(true);
                                    this.getView().showTipNotification(dynamicObject.getString("welfaretype") + "：" +
                                            ResManager.loadKDString("无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值  2.社保人员信息的生效日期晚于该险种基数分录中的生效日期", "SinSurFileStdEdit_9", "sit-hcsi-formplugin"));
                                    // Stopping at the first failure leaves rows already rounded in
                                    // this call with their rounded values.
                                    return;
                                }
                            } else {
                                // Without dimensions the code may come back empty, and then the
                                // value is simply left unrounded.
                                truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false, welfareTypeId, insuranceItemId);
                            }
                            if (HRStringUtils.isNotEmpty(truncationCode)) {
                                // flag turns true whenever a code was applied, even if rounding
                                // left the value unchanged.
                                flag = true;
                                // The rounding mode is chosen by the code string; the current
                                // field value is taken from the row using the map key as field
                                // name.
                                BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(dynamicObject.getBigDecimal(mapEntry.getKey()), truncationCode);
                                // Splitting the plain decimal text at the point leaves the integer
                                // digits in the first part; for example 123456789012.50 gives
                                // "123456789012", twelve characters.
                                String[] split = bigDecimalValue.toString().split("\\.");
                                // 整数部分超过11位则不允许保存
                                if (split[0].length() > 11) {
                                    args.setCancel(true);
                                    String insuranceTypeName;
                                    // When the insurance type id equals 1010 the message names the
                                    // personal base, and for any other id the company base.
                                    if (insuranceTypeId == 1010) {
                                        insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileStdEdit_11",
                                                "sit-hcsi-formplugin");
                                    } else {
                                        insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileStdEdit_12",
                                                "sit-hcsi-formplugin");
                                    }
                                    this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("{0}的{1}超出系统限制最大长度11位，输入失败。", "SinSurFileStdEdit_10",
                                            "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype"), insuranceTypeName));
                                    return;
                                }
                                // The rounded value is set directly on the row object, so the
                                // saved data carries it without raising field change handling.
                                dynamicObject.set(mapEntry.getKey(), bigDecimalValue);
                            }
                        }

                    }
                }
            }
        }
        // The user is told once that rounding happened, not once per field.
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("已根据参保标准中设置的舍位方式处理各险种基数。", "SinSurFileStdEdit_6",
                    "sit-hcsi-formplugin"));
        }
    }

    private DynamicObject getSinSurStdVersion(DynamicObject sinSurStd, Map<Date, DynamicObject> sinSurStdVersionMap, DynamicObject dynamicObject) {
        // Looks in the per-date cache first and queries the version effective at the row's
        // entrybsed only on a miss.
        DynamicObject sinSurStdVersion = sinSurStdVersionMap.get(dynamicObject.getDate("entrybsed"));
        if (sinSurStdVersion == null) {
            sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(dynamicObject.getDate("entrybsed"), sinSurStd.getLong("id"));
            // The result is cached under the row's date even when the query found nothing.
            sinSurStdVersionMap.put(dynamicObject.getDate("entrybsed"), sinSurStdVersion);
        }
        return sinSurStdVersion;
    }


    /******************************** 表格数据校验 *******************************/

    public boolean validate(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // An open-ended header (bsled null) skips the date-order check; when bsled is set, bsed
        // must be set too, or the after call fails.
        if (dataEntity.getDate("bsled") != null && dataEntity.getDate("bsed").after(dataEntity.getDate("bsled"))) {
            this.getView().showTipNotification(ResManager.loadKDString("生效时间不能大于失效时间。",
                    "SinSurFileStdEdit_8", "sit-sitbs-formplugin"));
            // This date error is reported alone; row checks do not run.
            return true;
        }
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        // One settings query covers all welfare types in the grid and is reused by every check and
        // by the enable-state reset.
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
                .queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper
                        .FILED_INSURANCE_TYPE_ATTR_MAP.values());
        // Welfare types in this set may be insured in several files at once, so they skip the
        // cross-file check.
        Set<Long> insurTypeIdsAllowedPayInMultipleArea = StandardCfgHelper
                .filterInsurTypeIdsInMultipleArea();
        List<String> errorMessage = new ArrayList<>(10);
        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            long insurTypeId = dynamicObject.getLong("welfaretypeid");
            // 已参保时先做必填校验，再校验其他档案是否已参保
            if (dynamicObject.getBoolean("insured")
                    && !validateMustInput(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage)
                    && !insurTypeIdsAllowedPayInMultipleArea.contains(insurTypeId)) {
                validateOtherFileInsured(sinSurFile, dynamicObject, index, errorMessage );
            }
        }
        if (errorMessage.size() > 0) {
            // Several blocking messages open the operation-result form with the operation's name;
            // a single message becomes a tip.
            if (errorMessage.size() > 1) {
                FormOperate formOperate = (FormOperate) args.getSource();
                FormShowParameter operationResultsParameter = SITShowFormServiceHelper
                        .getOperationResultParameter(formOperate.getOperateName().getLocaleValue(),
                                ResManager.loadKDString("操作失败，失败原因：",
                                        "SinSurFileStdEdit_4", "sit-sitbs-formplugin"),
                                errorMessage);
                this.getView().showForm(operationResultsParameter);
            } else {
                this.getView().showTipNotification(errorMessage.get(0));
            }
            // After a blocking failure every row's contribution fields are re-enabled or locked
            // from its insured flag and entrybsed is locked again, so the grid's editable cells
            // match the data the user must correct.
            for (int index = 0; index < dynamicObjectCollection.size(); index++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(index);
                setWelfareTypeInsuranceTypeAttrEnable(dynamicObject.getBoolean("insured"),
                        welfareTypeInsuranceTypeAttrMap, index, dynamicObject.getLong("welfaretypeid"));
                this.getView().setEnable(false, index,
                        new String[]{"entrybsed"});
            }
            this.getView().updateView("entryentity");
            // Always true here, because this branch is only reached with messages present.
            return errorMessage.size() > 0;
        }
        // 校验上下限
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("insured")) {
                validateCompliance(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage );
            }
        }
        // 超出上下限时二次确认是否继续
        if (errorMessage.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String msg : errorMessage) {
                // Each message gets its own line and the question is appended after them.
                stringBuilder.append(msg).append('\n');
            }
            stringBuilder.append(ResManager.loadKDString("是否继续？",
                    "SinSurFileStdEdit_3", "sit-hcsi-formplugin"));
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();
            this.getView().showConfirm("", stringBuilder.toString(),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(operateKey, this));
        }
        // Returns true while the confirmation is open, so the caller can stop the current run.
        return errorMessage.size() > 0;

    }

    /**
     * 上下限合规性校验
     *
     * @param welfareTypeInsuranceTypeAttrMap 险种基数属性设置
     * @param dynamicObject 险种基数分录
     * @param errorMessage 错误提示信息
     */
    private void validateCompliance(
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
            DynamicObject dynamicObject, List<String> errorMessage) {
        // Adds one message per bound a used contribution field breaks; a field with no limit text
        // is checked against nothing.
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap
                .get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            // Only fields the welfare type uses are checked; the Boolean is unboxed, so the
            // settings must cover this type.
            if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                String key = mapEntry.getKey();
                String upperLimit = "";
                String lowerLimit = "";
                String typeName = "";
                BigDecimal source = dynamicObject.getBigDecimal(key);
                // An empty contribution counts as zero, so a lower limit of 3000 with no value
                // entered yields a below-limit message.
                source = source == null ? BigDecimal.ZERO : source;
                // Only the personal and company contribution keys have limit columns; any other
                // key keeps empty limits and passes unchecked.
                if (HRStringUtils.equals(key, "personalcontribution")) {
                    upperLimit = dynamicObject.getString("personalupperlimit");
                    lowerLimit = dynamicObject.getString("personallowerlimit");
                    typeName = ResManager.loadKDString("个人", "SinSurFileStdEdit_14",
                            "sit-hcsi-formplugin");
                } else if (HRStringUtils.equals(key,
                        "companycontribution")) {
                    upperLimit = dynamicObject.getString("companyupperlimit");
                    lowerLimit = dynamicObject.getString("companylowerlimit");
                    typeName = ResManager.loadKDString("单位", "SinSurFileStdEdit_13",
                            "sit-hcsi-formplugin");
                }
                // Limits are stored as text and parsed to BigDecimal; for example, value 25000
                // against upper "20000" compares greater and adds the over-limit message.
                if (HRStringUtils.isNotEmpty(upperLimit)
                        && source.compareTo(new BigDecimal(upperLimit)) > 0) {
                    IDataEntityProperty iDataEntityProperty = properties.get(key);
                    errorMessage.add(MessageFormat.format(ResManager.loadKDString("“{0}”超出{1}缴费基数上限。",
                                    "SinSurFileStdEdit_2", "sit-hcsi-formplugin"),
                            dynamicObject.getString("welfaretype") + iDataEntityProperty
                                    .getDisplayName().getLocaleValue(), typeName));

                }
                // For example, value 2500 against lower "3000" compares less and adds the
                // under-limit message; a value equal to a bound passes.
                if (HRStringUtils.isNotEmpty(lowerLimit)
                        && source.compareTo(new BigDecimal(lowerLimit)) < 0) {
                    IDataEntityProperty iDataEntityProperty = properties.get(key);
                    errorMessage.add(MessageFormat.format(
                            ResManager.loadKDString("“{0}”低于{1}缴费基数下限。", "SinSurFileStdEdit_7",
                            "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype") +
                                    iDataEntityProperty.getDisplayName().getLocaleValue(),
                            typeName));
                }
            }

        }
    }

    /**
     * 检查必填属性是否填写
     *
     * @param welfareTypeInsuranceTypeAttrMap 险种基数属性设置
     * @param dynamicObject 险种基数分录
     * @param errorMessage 错误提示信息
     * @return 是否存在错误
     */
    private boolean validateMustInput(
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
            DynamicObject dynamicObject, List<String> errorMessage) {
        // Adds one message for each used contribution field that is empty and reports whether this
        // row added any.
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        DataEntityPropertyCollection entityProperties = dynamicObject
                .getDynamicObjectType().getProperties();
        // 校验必填
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap
                .get(welfareTypeId);
        // The message count is remembered before the loop, so the return value reflects only this
        // row's messages, not those already collected from earlier rows.
        int errorCount = errorMessage.size();
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            // Settings are unboxed and must hold the attribute id; a value of zero counts as
            // filled, only null is missing.
            if (insuranceTypeAttrMap.get(mapEntry.getValue()) && dynamicObject
                    .getBigDecimal(mapEntry.getKey()) == null) {
                errorMessage.add(MessageFormat.format(
                        ResManager.loadKDString("{0}的{1}未填写。", "SinSurFileStdEdit_0",
                        "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype"),
                        entityProperties.get(mapEntry.getKey()).getDisplayName().getLocaleValue()));
            }
        }
        // True means this row failed, which makes validate skip its cross-file check.
        return errorMessage.size() > errorCount;
    }

    /**
     * 根据参保标准构造分录信息
     *
     * @param sinSurStd 社保档案的参保标准
     */
    public void createEntryData(DynamicObject sinSurStd) {
        // Without a standard the grid is left untouched and the user is told to maintain one for
        // the welfare payer.
        if (sinSurStd == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。", "FileSinSurStdAddNewEdit_1",
                    "sit-hcsi-formplugin"));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();

        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");

        // Every new row starts at the header's effective date, which also picks the standard
        // version used for the limits.
        Date entryDate = dataEntity.getDate("bsed");
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(
                entryDate, sinSurStd.getLong("id"));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All row building happens inside init so the batch creation raises no per-row change
        // handling; endInit and the refresh follow once every row is queued.
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter entry = getTableValueSetter();
        List<DynamicObject> welfareTypes = new ArrayList<>(stdentryentity.size());
        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        // Rows follow the order of the standard's own entries, one per insurance type listed
        // there.
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            welfareTypes.add(welfareType);
            welfareTypeIds.add(welfareType.getLong("id"));
        }

        long personId = sinSurFile.getLong("person.id");
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));

        // The contribution-field settings decide both which values the event carries and which
        // cells become editable.
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
                .queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper
                        .FILED_INSURANCE_TYPE_ATTR_MAP.values());
        Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper
                .parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion
                        , personId, placeOfWelfareId, entryDate);

        // No source data is passed, so each insured welfare type enters the event with empty
        // values and the operation type "save".
        SinSurFileBaseReplaceNumValueEvent sinSurFileBaseReplaceNumValueEvent
                = generateSinSurFileBaseChangeValueEvent(null,
                welfareTypeInsuranceTypeAttrMap, welfareTypes,
                sinSurFileId, sinSurStd.getLong("id"), personIndexId, entryDate, "save");

        // The helper fills values into the event, which is then read back through its DTO list.
        SinSurFileStdServiceHelper.replaceSinSurBaseNumValue(sinSurFileBaseReplaceNumValueEvent);

        // 组织处理后的数据
        Map<Long, SinSurFileBaseEntDto> changeSinSurFileBaseEntDto = null;
        List<SinSurFileBaseDto> sinSurFileBaseDto = sinSurFileBaseReplaceNumValueEvent
                .getSinSurFileBaseDtos();
        // Collectors.toMap throws on a repeated file id; the event built here holds one DTO for
        // this file.
        Map<Long, SinSurFileBaseDto> sinSurFileBaseDtoByFileId = sinSurFileBaseDto.stream()
                .collect(Collectors.toMap(SinSurFileBaseDto::getSinSurFileId, o -> o));
        SinSurFileBaseDto changeSinSurFileBaseDto = sinSurFileBaseDtoByFileId.get(sinSurFileId);
        if (changeSinSurFileBaseDto != null) {
            List<SinSurFileBaseEntDto> changeSurFileBaseEntDtos = changeSinSurFileBaseDto
                    .getSinSurFileBaseEntDtos();
            if (CollectionUtils.isNotEmpty(changeSurFileBaseEntDtos)) {
                // If the DTO lists the same welfare type twice, the merge function keeps the first
                // entry.
                changeSinSurFileBaseEntDto = changeSurFileBaseEntDtos.stream().collect(
                        Collectors.toMap(SinSurFileBaseEntDto::getWelfareTypeId,
                                o -> o, (k1, k2) -> k1));
            }
        }
        int index = 0;
        for (DynamicObject welfareType : welfareTypes) {
            long welfareTypeId = welfareType.getLong("id");

            // A welfare type starts as insured only when no other file insures it from the start
            // date onward with no end date.
            boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId, welfareTypeId, entryDate, null)
                    == null;
            // Values come from the processed event for this welfare type, selected by the insured
            // flag and the type's attribute settings.
            String personalContribution = SinSurFileStdServiceHelper
                    .parseSinSurFileBaseEntEvent( changeSinSurFileBaseEntDto,welfareTypeId, insured,
                            SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("personalcontribution")
                            , welfareTypeInsuranceTypeAttrMap);
            String companyContribution = SinSurFileStdServiceHelper
                    .parseSinSurFileBaseEntEvent( changeSinSurFileBaseEntDto,welfareTypeId, insured,
                            SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("companycontribution")
                            , welfareTypeInsuranceTypeAttrMap);
            // Arguments follow the column order of getTableValueSetter: name, id, start, generated
            // end date, insured, two contributions, an empty description, then the four limits.
            entry.addRow(
                    welfareType.getString("name"), welfareTypeId, entryDate, SinSurFileStdServiceHelper.generateBsledDate(),
                    insured, personalContribution,
                    companyContribution, null, welfareTypeInsuranceTypeSystemValueMap
                            .get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                    .get("personalupperlimit")),
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                            SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                    .get("personallowerlimit")),
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                            SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                    .get("companyupperlimit")),
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                            SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                    .get("companylowerlimit")));
            // Enable states are set by row index ahead of batchCreateNewEntryRow, so they line up
            // with rows in the order they were queued.
            setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            // The row start date is fixed to the header date and locked for editing.
            this.getView()
                    .setEnable(false, index, new String[]{"entrybsed"});
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
    }


    /**
     * 根据参保标准构造分录信息
     *
     */
    public void createHisEntryData(String operationType) {
        // Rebuilds the grid for a history record from the "originalData" page-cache snapshot,
        // carrying over the stored insured flags, values, descriptions and row keys where a
        // welfare type existed before.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");

        // "sinsurstdchange" is set to "true" for each rebuild.
        this.getPageCache().put("sinsurstdchange", "true");
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        long sinSurFileId = sinSurFile.getLong("id");
        long personIndexId = sinSurFile.getLong("personindexid");
        // 获取原数据
        FileSinSurStdVo originalData = getOriginalData();
        Date entryBsedDate = dataEntity.getDate("bsed");
        Date entryBsledDate = dataEntity.getDate("bsled");
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        // Only on a history page with a standard different from the stored one is the end date
        // recomputed from the file's versions and written to the header.
        if (!originalData.getSinSurStdId().equals(sinSurStd.getLong("id")) && isHisPage != null && isHisPage){
            entryBsledDate = genEntryBsledDate(sinSurFile, sinSurStd, entryBsedDate, originalData);
            setBsled(entryBsledDate);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter entry = getTableValueSetter();
        // Two key columns follow the standard twelve, and stored rows fill both with their primary
        // key value.
        entry.addField("entryboid", new Object[]{});
        entry.addField("entrypkvalue", new Object[]{});

        // 通过数据源得到数据
        Map<Long, FileSinSurBaseVo> fileSinSurBaseMap = originalData.getFileSinSurBaseVos();
        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        List<DynamicObject> welfareTypes = new ArrayList<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            welfareTypes.add(welfareType);
            welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
                .queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper
                        .FILED_INSURANCE_TYPE_ATTR_MAP.values());

        // Stored values go into the event so the helper can carry them over for each insured
        // welfare type.
        SinSurFileBaseReplaceNumValueEvent sinSurFileBaseReplaceNumValueEvent = generateSinSurFileBaseChangeValueEvent(fileSinSurBaseMap,
                welfareTypeInsuranceTypeAttrMap, welfareTypes, sinSurFileId, sinSurStd.getLong("id"), personIndexId,
                entryBsedDate, operationType);

        SinSurFileStdServiceHelper.replaceSinSurBaseNumValue(sinSurFileBaseReplaceNumValueEvent);

        // 直接代入处理后的数据
        List<SinSurFileBaseDto> sinSurFileBaseDto = sinSurFileBaseReplaceNumValueEvent
                .getSinSurFileBaseDtos();
        // Collectors.toMap throws on a repeated file id; the event holds one DTO for this file.
        Map<Long, SinSurFileBaseDto> sinSurFileBaseEventByFileId = sinSurFileBaseDto.stream()
                .collect(Collectors.toMap(SinSurFileBaseDto::getSinSurFileId, o -> o));
        // 组织处理后的数据
        Map<Long, SinSurFileBaseEntDto> changeSinSurFileBaseEntEvent = null;
        SinSurFileBaseDto changeSinSurFileBaseDto = sinSurFileBaseEventByFileId.get(sinSurFileId);
        if (changeSinSurFileBaseDto != null) {
            List<SinSurFileBaseEntDto> changeSurFileBaseEntEvents = changeSinSurFileBaseDto.getSinSurFileBaseEntDtos();
            if (CollectionUtils.isNotEmpty(changeSurFileBaseEntEvents)) {
                // Unlike createEntryData this toMap has no merge function, so a repeated welfare
                // type id in the DTO list throws IllegalStateException.
                changeSinSurFileBaseEntEvent = changeSurFileBaseEntEvents
                        .stream().collect(Collectors.toMap(SinSurFileBaseEntDto::getWelfareTypeId, o -> o));
            }
        }
        int index = 0;
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            long welfareTypeId = welfareType.getLong("id");
            // Limits are fetched per welfare type and use today's date in view status, otherwise
            // the header bsed.
            Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap =
                    getWelfareTypeInsuranceTypeSystemValue(sinSurStd, dataEntity, welfareTypeId
                            , sinSurFile.getLong("person.id"), placeOfWelfareId);
            FileSinSurBaseVo fileSinSurBaseVo = fileSinSurBaseMap.get(welfareTypeId);
            if (fileSinSurBaseVo != null) {
                // A stored insured flag is kept only if no other file insures this welfare type
                // over the bounded start-to-end span.
                boolean insured = fileSinSurBaseVo.getInsured();
                if (insured) {
                    insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId, welfareTypeId, entryBsedDate, entryBsledDate)
                            == null;
                }
                String personalContribution =
                        SinSurFileStdServiceHelper
                                .parseSinSurFileBaseEntEvent( changeSinSurFileBaseEntEvent,welfareTypeId,
                                        insured, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("personalcontribution")
                                        , welfareTypeInsuranceTypeAttrMap);
                String companyContribution =
                                SinSurFileStdServiceHelper
                                        .parseSinSurFileBaseEntEvent(changeSinSurFileBaseEntEvent,
                                    welfareTypeId, insured, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("companycontribution")
                                , welfareTypeInsuranceTypeAttrMap);

                // When the row ends up not insured, both contributions and the description are
                // blanked even if values were stored.
                entry.addRow(
                        welfareType.getString("name"),
                        welfareTypeId,
                        entryBsedDate,
                        entryBsledDate,
                        insured,
                        insured ? personalContribution : null,
                        insured ? companyContribution : null,
                        insured ? fileSinSurBaseVo.getDescription() : null,
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                                SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                                SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                                SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                                SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")),
                        fileSinSurBaseVo.getPkValue(), fileSinSurBaseVo.getPkValue()
                        );
                // The event pairs the setter and this row index with the file's stored base record
                // for this welfare type as a map, so the helper can add extra attributes to that
                // row.
                SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent = new SinSurFileBaseAddPageAttributeEvent(entry,
                        HRDynamicObjectUtils.convertDynamicObjectToMap(SinSurFileStdImportServiceHelper.querySinSurFileBase(welfareTypeId, sinSurFile)),
                        index);
                SinSurFileStdServiceHelper.tableValueSetterAddAttribute(sinSurFileBaseAddPageAttributeEvent);

                setWelfareTypeInsuranceTypeAttrEnable(insured,
                        welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            } else {
                // 未能根据数据源获取数据
                boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId, welfareTypeId, entryBsedDate, null)
                        == null;
                String personalContribution =
                        SinSurFileStdServiceHelper
                                .parseSinSurFileBaseEntEvent(changeSinSurFileBaseEntEvent, welfareTypeId,
                                        insured, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("personalcontribution")
                                        , welfareTypeInsuranceTypeAttrMap);
                String companyContribution =
                        SinSurFileStdServiceHelper
                                .parseSinSurFileBaseEntEvent(changeSinSurFileBaseEntEvent, welfareTypeId,
                                        insured, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("companycontribution")
                                        , welfareTypeInsuranceTypeAttrMap);
                entry.addRow(
                        welfareType.getString("name"),
                        welfareTypeId,
                        entryBsedDate,
                        entryBsledDate,
                        insured, personalContribution,
                        companyContribution, null, welfareTypeInsuranceTypeSystemValueMap
                                .get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                        .get("personalupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                                SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                        .get("personallowerlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                                SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                        .get("companyupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(
                                SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP
                                        .get("companylowerlimit")));

                setWelfareTypeInsuranceTypeAttrEnable(insured,
                        welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            }
            // The start date cell is locked on every row, stored or new.
            this.getView()
                    .setEnable(false, index, new String[]{"entrybsed"});
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
        IPageCache pageCache = this.getPageCache();
        // The same snapshot read at the start is written back, so a later rebuild still compares
        // against the original data rather than the current grid.
        pageCache.put("originalData", SerializationUtils.toJsonString(originalData));
    }

    /**
     * 新增险种基础数据事件数据
     *
     * @param fileSinSurBaseMap                  原数据集合
     * @param welfareTypeInsuranceTypeAttrMap 险种基数属性map
     * @param welfareTypes                    险种集合
     * @param sinSurFileId                    档案id
     * @param personIndexId                   人员信息id
     * @param entryBsedDate                   基数生效日期
     * @return 事件数据
     */
    private List<SinSurFileBaseEntDto> generateSinSurFileBaseEntDtos(Map<Long, FileSinSurBaseVo> fileSinSurBaseMap,
                                                                     Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, List<DynamicObject> welfareTypes,
                                                                     long sinSurFileId, long personIndexId, Date entryBsedDate) {
        // Builds one DTO per welfare type that is insured at the start date; types already insured
        // elsewhere get no DTO.
        List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos = new ArrayList<>(welfareTypes.size());
        for (DynamicObject welfareType : welfareTypes) {
            long welfareTypeId = welfareType.getLong("id");
            // Stays null when no source map was passed, so every item value is then null.
            Map<String, String> insuranceTypeAttrValueMap = null;
            if (fileSinSurBaseMap != null) {
                FileSinSurBaseVo fileSinSurBaseVo = fileSinSurBaseMap.get(welfareTypeId);
                // The value-object overload returns an empty map for a type missing from the
                // source, which also leaves its item values null.
                insuranceTypeAttrValueMap = this.getInsuranceTypeAttrValue(fileSinSurBaseVo);
            }
            boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId, welfareTypeId, entryBsedDate, null)
                    == null;
            if (insured) {
                List<InsuranceItemDto> insuranceItemDtos = new ArrayList<>(10);
                Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper
                        .FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    // Only used attributes become items; for example, a type that uses only the
                    // personal contribution yields one item for that attribute's id.
                    if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                        InsuranceItemDto insuranceItemDto = new InsuranceItemDto(mapEntry.getValue());
                        insuranceItemDto.setInsurancePropValue(insuranceTypeAttrValueMap != null ? insuranceTypeAttrValueMap
                                .get(mapEntry.getKey()) : null);
                        insuranceItemDtos.add(insuranceItemDto);
                    }
                }
                SinSurFileBaseEntDto sinSurFileBaseEntDto = new SinSurFileBaseEntDto(welfareTypeId,
                        insured, entryBsedDate, insuranceItemDtos);
                sinSurFileBaseEntDtos.add(sinSurFileBaseEntDto);
            }
        }
        return sinSurFileBaseEntDtos;
    }

    /**
     * 生成社保人员变更基数事件
     * @return 事件参数
     */
    protected SinSurFileBaseReplaceNumValueEvent generateSinSurFileBaseChangeValueEvent(Map<Long, FileSinSurBaseVo> fileSinSurBaseMap,
                                                                                        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, List<DynamicObject> welfareTypes,
                                                                                        long sinSurFileId, long sinSurStdId, long personIndexId, Date entryBsedDate, String operationType) {
        // Wraps the welfare-type DTOs into a single file DTO tagged with the standard id, then
        // into an event with source "page" and the caller's operation type.
        List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos = generateSinSurFileBaseEntDtos(fileSinSurBaseMap,
                welfareTypeInsuranceTypeAttrMap, welfareTypes,
                sinSurFileId, personIndexId, entryBsedDate);
        SinSurFileBaseDto sinSurFileBaseDto = new SinSurFileBaseDto(sinSurFileId, sinSurStdId, sinSurFileBaseEntDtos);
        // 社保人员变更页面
        List<SinSurFileBaseDto> sinSurFileBaseDtos = new ArrayList<>(10);
        sinSurFileBaseDtos.add(sinSurFileBaseDto);
        return new SinSurFileBaseReplaceNumValueEvent(sinSurFileBaseDtos
                , "page", operationType);
    }
    /**
     * 获取表格Model
     * @return TableValueSetter对象
     */
    public TableValueSetter getTableValueSetter() {
        // The order of these fields fixes the order of arguments in every addRow call;
        // createHisEntryData appends entryboid and entrypkvalue after them.
        TableValueSetter entry = new TableValueSetter();
        entry.addField("welfaretype", new Object[]{});
        entry.addField("welfaretypeid", new Object[]{});
        entry.addField("entrybsed", new Object[]{});
        entry.addField("entrybsled", new Object[]{});
        entry.addField("insured", new Object[]{});
        entry.addField("personalcontribution", new Object[]{});
        entry.addField("companycontribution", new Object[]{});
        entry.addField("entrydescription", new Object[]{});
        entry.addField("personalupperlimit", new Object[]{});
        entry.addField("personallowerlimit", new Object[]{});
        entry.addField("companyupperlimit", new Object[]{});
        entry.addField("companylowerlimit", new Object[]{});
        return entry;
    }

    /**
     * 设置险种基数属性字段是否可用
     * @param insured                         是否参保
     * @param welfareTypeInsuranceTypeAttrMap 险种基数属性map
     * @param index                           行号
     * @param welfareTypeId                   险种id
     */
    public void setWelfareTypeInsuranceTypeAttrEnable(boolean insured,
                                                      Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                                      int index, long welfareTypeId) {
        // Settings are unboxed per contribution field, so the welfare type must be present and
        // cover each attribute id.
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap
                .get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper
                .FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            // An insured row enables exactly the fields its welfare type uses; an uninsured row
            // locks all of them.
            if (insured) {
                this.getView().setEnable(insuranceTypeAttrMap.get(mapEntry.getValue()),
                        index, new String[]{mapEntry.getKey()});
            } else {
                this.getView().setEnable(false, index, new String[]{mapEntry.getKey()});
            }
        }
    }

    /**
     * 获取险种基数系统值（上下限）
     * @param sinSurStd                            本页面参保标准
     * @param dynamicObject                        社保档案申报基数
     * @param welfareTypeId                        险种id
     * @param personId                             社保人员
     * @param placeOfWelfareId                     参保地id
     * @return 险种对应的系统值map
     */
    public Map<Long, Map<Long, String>> getWelfareTypeInsuranceTypeSystemValue(DynamicObject sinSurStd, DynamicObject dynamicObject, long welfareTypeId, long personId, Long placeOfWelfareId) {
        List<Long> welfareTypeIds = new ArrayList<>(10);
        welfareTypeIds.add(welfareTypeId);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Date bsed;
        // In view status the version and limits are taken for the current date instead of the
        // header date.
        if (OperationStatus.VIEW.equals(status)) {
            bsed = new Date();
        } else {
            bsed = dynamicObject.getDate("bsed");
        }
        // Only the given welfare type is requested, so the returned map has that single outer key.
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper
                .querySinSurStdVersion(bsed, sinSurStd.getLong("id"));

        return SinSurFileStdServiceHelper.parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion
                , personId, placeOfWelfareId, bsed);

    }

    public FileSinSurStdVo getOriginalData() {
        IPageCache pageCache = this.getPageCache();
        // The snapshot is stored as JSON under "originalData" by createHisEntryData.
        String originalData = pageCache.get("originalData");
        if (HRStringUtils.isEmpty(originalData)){
            return null;
        }
        return SerializationUtils.fromJsonString(originalData, FileSinSurStdVo.class);
    }
    /**
     * 生成险种失效日期
     */
    public Date genEntryBsledDate(DynamicObject sinSurFile, DynamicObject sinsurstd, Date newBsed, FileSinSurStdVo originalData) {
        // Picks the end date for rows when a history record switches standard, using the file
        // version found for newBsed.
        DynamicObject dbSinSurFileStdVersion = getSourceVersion(sinSurFile, newBsed);
        Date entryBsledDate;
        // getSourceVersion returns null both when the file has no versions and when none covers
        // newBsed or starts after it.
        if (dbSinSurFileStdVersion != null) {
            // 传入日期早于档案版本生效日期
            if(newBsed.compareTo(dbSinSurFileStdVersion.getDate("bsed")) < 0){
                //若传入参保标准与档案版本的参保标准不一致，则取档案版本生效日期前一天
                if (sinsurstd != null && sinsurstd.getLong("id") != dbSinSurFileStdVersion.getLong("sinsurstd.id")){
                    entryBsledDate = SITDateTimeUtils.addDay(dbSinSurFileStdVersion.getDate("bsed"), -1L);
                }else {
                    // With the same standard, or a start inside the version, the version's own end
                    // date is reused.
                    entryBsledDate = dbSinSurFileStdVersion.getDate("bsled");
                }
            }else {
                entryBsledDate = dbSinSurFileStdVersion.getDate("bsled");

            }
        } else {
            // 无档案版本时取原数据生效日期前一天
            entryBsledDate = SITDateTimeUtils.addDay(originalData.getBsed(), -1L);
        }
        return entryBsledDate;
    }

    /**
     * 获取基数生效日期对应的社保档案版本
     * @param sinSurFile 社保档案
     * @param bsed 基数生效日期
     * @return 社保档案版本，不存在时为null
     */
    public DynamicObject getSourceVersion(DynamicObject sinSurFile, Date bsed) {
        // Loads every stored standard version of the file, and the helper picks the one that
        // applies to the date.
        List<DynamicObject> sinSurFileStds = SinSurFileStdImportServiceHelper
                .querySinSurFileStds(sinSurFile);
        if (sinSurFileStds != null) {
            return SinSurFileStdServiceHelper.getSourceVersion(bsed, sinSurFileStds);
        }
        return null;
    }

    /**
     * 设置失效日期
     */
    public void setBsled(Date bsled) {
        // The write happens inside init so it raises no bsed change, and the field is refreshed
        // before endInit.
        this.getModel().beginInit();
        this.getModel().setValue("bsled", bsled);
        this.getView().updateView("bsled");
        this.getModel().endInit();
        // Clears the model's changed flag so this computed date alone does not count as an unsaved
        // edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取险种基数属性值
     *
     * @param dynamicObject 险种基数
     * @return 险种基数属性值map
     */
    public Map<String, String> getInsuranceTypeAttrValue(DynamicObject dynamicObject) {
        // Reads a stored base record's rows and maps each contribution field key to its numeric
        // text; a later row with the same property overwrites an earlier one.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper
                .FILED_INSURANCE_TYPE_ATTR_MAP.size());
        for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper
                    .FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                // Each row's insuranceprop must be set, since its id is read without a null check.
                if (mapEntry.getValue().equals(entryDynamicObject
                        .getDynamicObject("insuranceprop").getLong("id"))) {
                    insuranceTypeAttrValueMap.put(mapEntry.getKey(), entryDynamicObject
                            .getString("numvalue"));
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * 获取险种基数属性值
     *
     * @param fileSinSurBaseVo 险种基数
     * @return 险种基数属性值map
     */
    public Map<String, String> getInsuranceTypeAttrValue(FileSinSurBaseVo fileSinSurBaseVo) {
        // Same mapping for the value-object form; a null object yields an empty map rather than
        // null.
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper
                .FILED_INSURANCE_TYPE_ATTR_MAP.size());
        if (fileSinSurBaseVo != null) {
            List<SinSurBaseVo> sinSurBases = fileSinSurBaseVo.getSinSurBases();
            // For example, a base whose property id matches the personal contribution's attribute
            // id puts its numeric text under "personalcontribution".
            for (SinSurBaseVo sinSurBase : sinSurBases) {
                for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    if (mapEntry.getValue().equals(sinSurBase.getInsurancePropId())) {
                        insuranceTypeAttrValueMap.put(mapEntry.getKey(), sinSurBase.getNumValue());
                    }
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * 选择参保标准控制
     *
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    public void beforeSinSurStdSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // While an effective-date confirmation is pending, the first lookup attempt is cancelled
        // and the flag cleared, so the next attempt opens normally.
        if (HRStringUtils.isNotEmpty(this.getPageCache().get("propertyChangedConfirm"))) {
            this.getPageCache().remove("propertyChangedConfirm");
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date bsed = dataEntity.getDate("bsed");
        // Standards are chosen by effective date, so the lookup is refused until a date is
        // entered.
        if (bsed == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护生效日期。",
                    "SinSurFileStdEdit_15", ""));
            beforeF7SelectEvent.setCancel(true);
        } else {
            DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
            IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
            // The base-data filter restricts standards to those visible to the file's
            // organisation.
            QFilter orgQFilter = baseDataService.getBaseDataFilter("sitbs_sinsurstd", sinSurFile.getLong("org.id"));

            List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper
                    .querySinSurStd(bsed, sinSurFile.getLong("welfarepayer.id"), orgQFilter);
            // A null result means no standard applies for this date and welfare payer, and the
            // lookup is cancelled with a tip.
            if (sinSurStds == null) {
                this.getView().showTipNotification(ResManager.loadKDString("此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。",
                        "SinSurFileStdEdit_16", ""));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> sinSurStdIds = new ArrayList<>(sinSurStds.size());
            for (DynamicObject sinSurStd : sinSurStds) {
                sinSurStdIds.add(sinSurStd.getLong("id"));
            }
            // The lookup list is narrowed to exactly the ids the query returned.
            QFilter sinSurStdIdsFilter = new QFilter("id", "in", sinSurStdIds);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
                    .getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(sinSurStdIdsFilter);
        }
    }

    /**
     * 操作二次确认
     *
     * @param actionId    用户操作触发的的行为值
     * @param title       标题
     * @param messages    消息
     * @param customValue 自定义值
     */
    public void showConfirm(String actionId, String title, String messages, String customValue) {
        // actionId becomes the callback id; a non-empty customValue travels with the dialog and
        // comes back through getCustomVaule.
        if (HRStringUtils.isEmpty(customValue)) {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(actionId, this));
        } else {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(actionId, this),
                    new HashMap<>(2), customValue);
        }
    }

    /**
     * 修改生效日期
     *
     * @param changeData    触发属性
     * @param dataEntity    数据实体
     */
    public void propertyChangedBsed(ChangeData changeData, DynamicObject dataEntity) {
        // Handles a new header effective date: restores the old date when cleared, asks for
        // confirmation when a standard is already chosen, or tries to pick a standard
        // automatically.
        Date newBsed = (Date) changeData.getNewValue();
        Date oldBsed = (Date) changeData.getOldValue();
        if (newBsed == null) {
            // A cleared date is not allowed; the old date is written back with "propertyChange"
            // set to "false" first.
            this.getPageCache().put("propertyChange", "false");
            this.getModel().setValue("bsed", oldBsed);
            this.getView().updateView("bsed");
            return;
        }
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");

        // sinSurStd不为空则需要二次确认之后重新选择参保标准
        if (sinSurStd != null) {
            // The old date travels as epoch milliseconds, or "" when there was none, so a No
            // answer can restore it.
            String oldBsedTime = oldBsed != null ? oldBsed.getTime() + "" : "";
            showConfirm(CHANGE_BSED, ResManager.loadKDString("变更生效日期，需重新选择参保标准，是否继续？",
                    "SinSurFileStdAddNewEdit_1", "sit-hcsi-formplugin"), "", oldBsedTime);
            // The new date stays in the model until the user answers; this flag makes
            // beforeSinSurStdSelect cancel a lookup opened meanwhile.
            this.getPageCache().put("propertyChangedConfirm", "true");
            return;
        }
        // sinSurStd为空则尝试设置参保标准
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        // Auto-selection runs only outside history pages, and history pages never get a standard
        // picked automatically.
        if (isHisPage == null || !isHisPage) {
            IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
            QFilter orgQFilter = baseDataService.getBaseDataFilter("sitbs_sinsurstd", sinSurFile.getLong("org.id"));
            List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper
                    .querySinSurStd(newBsed, sinSurFile.getLong("welfarepayer.id"), orgQFilter);
            // A standard is filled in only when exactly one matches; none or several leave the
            // field for the user to choose.
            if (sinSurStds != null && sinSurStds.size() == 1) {
                this.getModel().setValue("sinsurstd", sinSurStds.get(0));
                this.getView().updateView("sinsurstd");
            }
        }
    }

    /**
     * 修改参保标准
     *
     * @param changeData    触发属性
     * @param actionId      操作值
     * @return              是否中断整个方法
     */
    public boolean propertyChangedSinSurStd(ChangeData changeData, String actionId) {
        // Returns true when the new standard can stand, and false when a confirmation was shown
        // and the outcome waits for the user's answer.
        DynamicObject oldSinSurStd = (DynamicObject) changeData.getOldValue();
        DynamicObject selectSinSurStd = (DynamicObject) changeData.getNewValue();

        if (selectSinSurStd != null) {
            // Switching from one standard to another needs confirmation; the old standard's id
            // travels with the dialog so it can be restored.
            if (oldSinSurStd != null) {
                showConfirm(actionId, ResManager.loadKDString("切换参保标准，会刷新险种结构，是否继续？",
                        "SinSurFileStdAddNewEdit_2", "sit-hcsi-formplugin"), "", oldSinSurStd.getString("id"));
                return false;
            } else {
                // A first-time choice rebuilds the grid: history pages through the stored snapshot
                // with "saveafteraudit", normal pages from the chosen standard; any other actionId
                // builds nothing.
                if (HRStringUtils.equals(actionId, HIS_CHANGE_SIN_SUR_STD)) {
                    createHisEntryData("saveafteraudit");
                } else if (HRStringUtils.equals(actionId, CHANGE_SIN_SUR_STD)) {
                    createEntryData(selectSinSurStd);
                }
                // 确定要选参保标准
                return true;
            }
        } else {
            // The marker set after a confirmed date change means the clear was already agreed, so
            // it is consumed and the grid cleared without a second question.
            if (HRStringUtils.isNotEmpty(this.getPageCache().get(CHANGE_BSED))) {
                this.getPageCache().remove(CHANGE_BSED);
                clearData();
                // 确定要选参保标准
                return true;
            } else {
                // oldValue存在说明是删除标准
                if (oldSinSurStd != null) {
                    showConfirm(DELETE_SIN_SUR_STD, ResManager.loadKDString("删除参保标准，会清空险种基数，是否继续？",
                            "SinSurFileStdAddNewEdit_3", "sit-hcsi-formplugin"), "", oldSinSurStd.getString("id"));
                    return false;
                } else {
                    // Both values null is a no-op change and is accepted.
                    return true;
                }
            }
        }
    }

    public void deleteSinSurStd(MessageBoxClosedEvent messageBoxClosedEvent) {
        // A Yes to the delete question empties the grid and the standard; any other answer puts
        // the old standard back.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            clearData();
        } else {
            // The custom value is the old standard's id as text, written back after
            // "propertyChange" is set to "false".
            this.getPageCache().put("propertyChange", "false");
            this.getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
            this.getView().updateView("sinsurstd");
        }
    }

    protected boolean validateExistSinSurFile() {
        // Returns true, with an error notification, when the record no longer points at a file.
        DynamicObject fileSinSurStd = this.getModel().getDataEntity();
        DynamicObject sinSurFile = fileSinSurStd.getDynamicObject("sinsurfile");
        if (sinSurFile == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "SinSurFileStdEdit_17", "sit-hcsi-formplugin"));
            return true;
        }
        return false;
    }

}
