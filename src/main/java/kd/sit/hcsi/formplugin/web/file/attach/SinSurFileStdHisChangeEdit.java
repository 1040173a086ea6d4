/*
 * Edit-page plugin for a social insurance file's standard and its per-welfare-type base rows,
 * built on SinSurFileStdEdit. When the form is not opened as new, beforeBindData queries the base
 * records of the related file and standard. It stores a JSON snapshot of them in the page cache
 * under "originalData" and draws one "entryentity" row per matching standard entry. On the history
 * page (custom param "ishispage"), propertyChanged checks changes to the effective date, the
 * standard, a row's effective date and the insured flag, and reverts rejected values. The
 * "propertyChange" cache flag makes the event raised by a revert return early. Save-and-audit
 * carries the snapshot and a one-shot "sinsurstdchange" flag into its options, and a base trial
 * opens a modal form whose closedCallBack writes the returned bases into editable rows.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.BaseCalTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * <p>社保档案基数变更编辑
 *
 */
public class SinSurFileStdHisChangeEdit extends SinSurFileStdEdit implements SITBaseConstants, SITEntityConstants {

    /**
     * Used only in beforeBindData, to log how many milliseconds the base query took.
     */
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdHisChangeEdit.class);

    /**
     * 基数试算操作
     */
    private static final String OP_CREATE_BASE = "donothing_create_base";

    /**
     * Only acts on the history page; a missing "ishispage" param counts as false. For the
     * "sinsurstd" lookup, a true result from validateExistSinSurFile cancels the F7 before
     * beforeSinSurStdSelect gets to narrow it.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage != null && isHisPage) {
            BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
            String key = basedataEdit.getKey();
            // 参保标准
            if (StringUtils.equals("sinsurstd", key)) {
                if (validateExistSinSurFile()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                beforeSinSurStdSelect(beforeF7SelectEvent);
            }
        }
    }

    /**
     * Order matters here: the snapshot is cached from the same query result that then draws the
     * rows, so "originalData" matches what the user first sees. Entry-date locking and the hint
     * content come after, so they apply to the rows just built.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A true result skips all binding work, including the entry rows, the editability settings
        // and the hint text.
        if (validateExistSinSurFile()) {
            return;
        }
        // 非新增，则查询参保记录
        if (!OperationStatus.ADDNEW.equals(status)) {
            // For any status other than ADDNEW the opener must pass "relateFileIds"; without it
            // the get on the next line fails on a null map.
            Map<String, String> relateFileIds = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("relateFileIds");
            final String fileSinSurStringId = relateFileIds.get("hcsi_sinsurfile");
            final String fileSinSurStdStringId = relateFileIds.get("hcsi_sinsurfilestd");
            // Both ids must be non-empty, or no base rows are drawn. The standard-file id only
            // gates the query; the query itself uses the file id and the standard id held on the
            // data entity.
            if (HRStringUtils.isNotEmpty(fileSinSurStdStringId) && HRStringUtils.isNotEmpty(fileSinSurStringId)) {
                long startTime = System.currentTimeMillis();
                DynamicObject[] sinSurBases = SinSurFileStdServiceHelper.querySinSurFileStdBase(Long.valueOf(fileSinSurStringId), getModel().getDataEntity().getLong("sinsurstd.id"));
                long endTime = System.currentTimeMillis();
                LOGGER.info("查询社保基数耗时：{}", endTime - startTime);
                // 缓存初始数据
                cacheOriginalData(sinSurBases);
                // 创建分录并绘制
                createAndDrawEntry(sinSurBases);
                // The "bsled" control is shown only when base rows were loaded.
                this.getView().setVisible(true, "bsled");
            }
        }
        // In EDIT status, payer fields are enabled or greyed row by row from the insured flag and
        // the per-type settings.
        if (OperationStatus.EDIT.equals(status)) {
            // 缴费方标是否可修改
            setWelfareTypeInsuranceTypeAttrEnable();
        }
        // Outside the history page, every row's "entrybsed" is locked, so only the history page
        // lets users move a row's effective date.
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage == null || !isHisPage) {
            // 分录险种生效日期不可编辑
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int index = 0; index < entryEntity.size(); index++) {
                this.getView().setEnable(false, index, new String[] {"entrybsed"});
            }
        }
        // 设置提示控件内容
        Map<Long, String> promptMap = (Map<Long, String>) SITMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptIdAndContent",
            new Object[] {getModel().getDataEntityType().getName(), "hintap", getModel().getDataEntity()});
        Hint hintAp = this.getControl("hintap");
        promptMap.forEach((key, value) -> {
            hintAp.setContent(key, value);
        });
    }

    /**
     * super runs first so the base class's own checks can cancel before this class adds its rules.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        // 存在待确认的属性变更时，取消后续操作
        if (HRStringUtils.isNotEmpty(getPageCache().get("propertyChangedConfirm"))) {
            args.setCancel(true);
            return;
        }
        // 保存并审核
        if (HRStringUtils.equals(operateKey, "saveafteraudit") && !args.cancel) {
            if (validateExistSinSurFile()) {
                args.setCancel(true);
                return;
            }
            boolean validate = false;
            // The "callBack" variable is present only when confirmCallBack re-invokes save after
            // the user says Yes. In that case validation is skipped so the same confirm does not
            // appear again.
            if (!operateOption.tryGetVariableValue("callBack", new RefObject<>())) {
                // 非确认回调时执行校验
                validate = validate(args);
            }
            // A true result from validate means the save must stop; false lets rounding run and
            // then passes the options on.
            if (!validate) {
                // roundContribution may itself cancel the args, which is why cancel is checked
                // again before setting options.
                roundContribution(args);
                // 校验通过后，获取参数传递
                if (!args.cancel) {
                    // 参保标准是否变更
                    if (HRStringUtils.isNotEmpty(getPageCache().get("sinsurstdchange"))) {
                        operateOption.setVariableValue("sinsurstdchange", "true");
                        getPageCache().remove("sinsurstdchange");
                    }
                    // 缓存基数信息
                    operateOption.setVariableValue("originalData", getPageCache().get("originalData"));
                }
            } else {
                args.setCancel(true);
            }
        }
        // 版本历史
        if (HRStringUtils.equals(operateKey, "showhisversion") && !args.cancel) {
            if (validateExistSinSurFile()) {
                args.setCancel(true);
                return;
            }
            args.setCancel(true);
            SinsurFileServiceHelper.showRelatedPage("20013s", this.getView());
        }
    }

    /**
     * After "modifyafteraudit" the row effective dates become editable; after "edit" they are
     * locked. In both cases payer-field editability is recomputed from the insured flags.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();

        if ("modifyafteraudit".equals(operate.getOperateKey()) || "edit".equals(operate.getOperateKey())) {
            // 缴费方标是否可修改
            this.setWelfareTypeInsuranceTypeAttrEnable();
            // 分录险种生效日期缴费开始日期可编辑
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int index = 0; index < entryEntity.size(); index++) {
                this.getView().setEnable("modifyafteraudit".equals(operate.getOperateKey()), index, new String[] {"entrybsed"});
            }
        }
        // 基数试算
        if (OP_CREATE_BASE.equals(operate.getOperateKey())) {
            Date bsedDate = getModel().getDataEntity().getDate("bsed");
            DynamicObject sinsurStd = getModel().getDataEntity().getDynamicObject("sinsurstd");
            if (bsedDate == null || sinsurStd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“生效日期”和“参保标准”。", "SinSurFileStdHisChangeEdit_4", "sit-hcsi-formplugin"));
                return;
            }
            // Cast from the custom param "sinsur_file_id"; it is null if the opener did not set
            // it, and it is passed on to the trial form as-is.
            Long fileId = (Long)this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("sinSurFileId", fileId);
            parameter.setCustomParam("sinsurstdId", sinsurStd.getLong("id"));
            parameter.setCustomParam("sinsurstd", sinsurStd);
            parameter.setFormId("hcsi_genbasesingle");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The "baseCal" action id routes the trial form's return data to closedCallBack below.
            parameter.setCloseCallBack(new CloseCallBack(this, "baseCal"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Handles only "baseCal". The return map may hold "errMsg", "data" (welfare type id to a map
     * of base values), "bsed" and "calType". An error message takes priority over data, and a null
     * map ends the callback without any notification.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 试算回调参数提取
        String actionId = closedCallBackEvent.getActionId();
        if (SITStringUtils.equals("baseCal", actionId)) {
            final Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            final String errMsg = (String)returnData.get("errMsg");
            // Only the keys 1010 and 1020 of each inner map are read: 1010 feeds
            // "personalcontribution" and 1020 feeds "companycontribution".
            final Map<Long, Map<Long, BigDecimal>> baseMap = (Map<Long, Map<Long, BigDecimal>>)returnData.get("data");
            final Date bsed = (Date)returnData.get("bsed");
            final String calType = (String)returnData.get("calType");
            // Messages go to the parent view, and sendFormAction at the end of this branch pushes
            // that view's queued actions. It runs for both the error and the success path.
            final IFormView parentView = this.getView().getParentView();
            if (SITStringUtils.isNotEmpty(errMsg)) {
                parentView.showErrorNotification(errMsg);
            } else if (baseMap != null) {
                // 赋缴费基数
                parentView.showSuccessNotification(ResManager.loadKDString("计算成功。", "SinSurFileStdHisChangeEdit_5", "sit-hcsi-formplugin"));
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                // Values are written in init mode and the grid is refreshed once with updateView
                // after endInit, instead of per cell.
                model.beginInit();
                DynamicObjectCollection entryCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                List<Long> welfareTypeIds = new ArrayList<>(entryCollection.size());
                for (DynamicObject dynamicObject : entryCollection) {
                    welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
                }
                // 获取缴费方可修改标识
                Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
                // 有可变动统筹类型时，生效日期为变更日期
                for (int i = 0; i < entryCollection.size(); i++) {
                    DynamicObject entry = entryCollection.get(i);
                    long welfaretypeId = entry.getLong("welfaretypeid");
                    // Rows whose welfare type is missing from the returned data are left
                    // untouched.
                    Map<Long, BigDecimal> attrValueMap = baseMap.get(welfaretypeId);
                    if (attrValueMap != null) {
                        // Example: data {7: {1010: 5000, 1020: 6000}} with flags {7: {1010: true,
                        // 1020: false}} sets only personalcontribution = 5000 on type 7's row. The
                        // row is then marked changed, its entrybsed moves to the returned bsed if
                        // the day differs, and insured becomes true.
                        BigDecimal personValue = attrValueMap.get(1010L);
                        BigDecimal companyValue = attrValueMap.get(1020L);
                        Map<Long, Boolean> attrEnableMap = welfareTypeInsuranceTypeAttrMap.get(welfaretypeId);
                        boolean isChange = false;
                        if (attrEnableMap != null) {
                            // A null flag counts as false, so a key absent from the settings is
                            // never written.
                            if (attrEnableMap.get(1010L) != null && attrEnableMap.get(1010L)) {
                                getModel().setValue("personalcontribution", personValue, i);
                                isChange = true;
                            }
                            if (attrEnableMap.get(1020L) != null && attrEnableMap.get(1020L)) {
                                getModel().setValue("companycontribution", companyValue, i);
                                isChange = true;
                            }
                        }
                        // 如果缴费方调整了，生效日期和参保标识调整
                        if (isChange) {
                            Date entryBsed = entry.getDate("entrybsed");
                            // Compared by day, so a returned date that differs only in time of day
                            // does not rewrite the row.
                            if (!SITDateTimeUtils.dayEquals(entryBsed, bsed)) {
                                getModel().setValue("entrybsed", bsed, i);
                            }
                            getModel().setValue("insured", true, i);
                        }
                    }
                }
                model.endInit();
                getView().updateView("entryentity");
                // Re-run after the rows change, because insured may have just been set to true and
                // that drives which payer fields are enabled.
                this.setWelfareTypeInsuranceTypeAttrEnable();
                // For the add-or-change-standard calculation type, every row's effective date is
                // locked after the trial.
                if (SITStringUtils.equals(calType, BaseCalTypeEnum.ADD_OR_CHANGE_STD.getCode())) {
                    // 分录险种生效日期不可编辑
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    for (int index = 0; index < entryEntity.size(); index++) {
                        getView().setEnable(false, index, new String[] {"entrybsed"});
                    }
                }
            }
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * <p>
     * 补录页面下处理生效日期、参保标准、分录生效日期及参保标识的变更
     * </p>
     * 
     * @param propertyChangedArgs 待变更的参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // 补录功能才执行
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        // Only the history page runs these checks, and a true result from validateExistSinSurFile
        // stops them.
        if (isHisPage != null && isHisPage) {
            // 弹框拦截
            if (validateExistSinSurFile()) {
                return;
            }
            // A revert below writes a field again, which raises this event once more. The flag set
            // before such a write makes that next event return and clears the flag.
            if (HRStringUtils.isNotEmpty(getPageCache().get("propertyChange"))) {
                getPageCache().remove("propertyChange");
                return;
            }
            ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
            String fieldKey = propertyChangedArgs.getProperty().getName();
            DynamicObject dataEntity = getModel().getDataEntity();
            final DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
            // Property changes on other fields fall through to default and do nothing here.
            switch (fieldKey) {
                case "bsed": // 生效日期变更
                    propertyChangedBsed(changeSet[0], dataEntity);
                    break;
                case "sinsurstd": // 参保标准变更
                    // The original values come from the snapshot taken at bind time.
                    FileSinSurStdVo originalData = getOriginalData();
                    final DynamicObject newSinSurStd = (DynamicObject) changeSet[0].getNewValue();
                    // The effective date must be set when the standard changes; a null bsed fails
                    // at the compareTo below.
                    Date bsed = dataEntity.getDate("bsed");
                    // 情况一 生效日期在参保期间内或大于当前参保失效日期且参保标准未变更，提示并恢复原值
                    if (((bsed.compareTo(originalData.getBsed()) > 0 && bsed.compareTo(originalData.getBsled()) < 0)
                        || bsed.compareTo(originalData.getBsled()) > 0) && newSinSurStd != null
                        && originalData.getSinSurStdId().equals(newSinSurStd.getLong("id"))) {
                        getView().showErrorNotification(ResManager.loadKDString("参保标准未更换，无需生成新版本。", "SinSurFileStdHisChangeEdit_3", "sit-hcsi-formplugin"));
                        // Set before the reverting writes so the event they raise is swallowed.
                        getPageCache().put("propertyChange", "false");
                        // 参保标准赋初始值
                        getModel().setValue("sinsurstd", originalData.getSinSurStdId());
                        getModel().setValue("bsed", originalData.getBsed());
                        // 恢复原失效日期
                        setBsled(originalData.getBsled());
                        // After the standard, bsed and bsled are restored, the rows are rebuilt
                        // for the save-and-audit case and their effective dates are unlocked.
                        createHisEntryData("saveafteraudit");
                        // 分录险种生效日期可编辑
                        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                        for (int index = 0; index < entryEntity.size(); index++) {
                            this.getView().setEnable(true, index, new String[] {"entrybsed"});
                        }
                        return;
                    }
                    // 情况二：变更参保标准提示弹框
                    if (propertyChangedSinSurStd(changeSet[0], HIS_CHANGE_SIN_SUR_STD)) {
                        Date entryBsedDate = dataEntity.getDate("bsed");
                        Date entryBsledDate = genEntryBsledDate(sinSurFile, newSinSurStd, entryBsedDate, originalData);
                        setBsled(entryBsledDate);
                    }
                    break;
                // A row's new effective date must fall within the header's [bsed, bsled], bounds
                // included. Example: header day 1 to day 30; day 1 and day 30 pass, day 31 is
                // restored to its old value with a tip showing both bounds.
                case "entrybsed": // 分录生效日期变更
                    Date newEntryBsed = (Date) changeSet[0].getNewValue();
                    int currentRowIndex = getCurrentRowIndex();
                    // 清空时不影响
                    if (newEntryBsed == null) {
                        this.clearUpperLowerLimit(currentRowIndex);
                        return;
                    }
                    Date bsedDate = dataEntity.getDate("bsed");
                    Date bsledDate = dataEntity.getDate("bsled");
                    if (!newEntryBsed.before(bsedDate) && !newEntryBsed.after(bsledDate)) {
                        // 校验险种在系统内存在同期生效的有效记录
                        DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", currentRowIndex);
                        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                        // Welfare types that may be paid in several areas skip the
                        // duplicate-insurance check, and so do rows not marked insured.
                        boolean isAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea().contains(welfareTypeId);
                        if (!isAllowedPayInMultipleArea && (Boolean) getModel().getValue("insured", currentRowIndex)) {
                            // The row already holds the new date, so the search covers the new
                            // period for the same person index, excluding this file's own id.
                            DynamicObject insuredSinSurFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"),
                                welfareTypeId, dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
                            if (insuredSinSurFile != null) {
                                getView().showTipNotification(String
                                    .format(Locale.ROOT, ResManager.loadKDString("同时间段内，该险种在人员社保档案：%s中已参保，不可重复参保。", "SinSurFileStdEdit_5", "sit-hcsi-formplugin"),
                                        insuredSinSurFile.getString("number")));
                                // 恢复老值
                                setOldValue("entrybsed", changeSet[0], currentRowIndex);
                                // The insured flag is cleared in init mode so the change does not
                                // re-enter this method's "insured" branch. Then only that cell is
                                // refreshed and the row's contribution fields are greyed out.
                                getModel().beginInit();
                                getModel().setValue("insured", false, currentRowIndex);
                                getModel().endInit();
                                getView().updateView("insured", currentRowIndex);
                                getView().setEnable(false, currentRowIndex, new String[] {"personalcontribution", "companycontribution"});
                                return;
                            }
                        }
                        // 基数上限和下限及生失效日期赋值
                        setEntryUpperLowerLimit(newEntryBsed, currentRowIndex);
                        setEntryBsled(newEntryBsed, currentRowIndex);
                    } else {
                        String bsedDateStr = HRInteDateTimeUtil.formatDate("hcsi_sinsurfilestd", "bsed", bsedDate);
                        String bsledDateStr = HRInteDateTimeUtil.formatDate("hcsi_sinsurfilestd", "bsled", bsledDate);
                        getView().showTipNotification(MessageFormat
                            .format(ResManager.loadKDString("变更生效日期不允许超出本档案参保标准的生失效日期：[{0},{1}]", "SinSurFileStdHisChangeEdit_2", "sit-hcsi-formplugin"),
                                bsedDateStr, bsledDateStr));
                        // 恢复老值
                        setOldValue("entrybsed", changeSet[0],currentRowIndex);
                    }
                    break;
                case "insured": // 参保标识变更
                    insuredPropertyChanged(changeSet[0], sinSurFile);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * super runs first, so base-class callbacks are handled before this class's ids.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // 变更参保标准确认回调
            case HIS_CHANGE_SIN_SUR_STD:
                // On Yes, the rows are rebuilt first, then the header end date is set. If the user
                // picked the original standard again, the original end date is restored; otherwise
                // a new end date is computed from the current start date.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    final DynamicObject dataEntity = getModel().getDataEntity();
                    final DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
                    // 历史档案分录初始化
                    createHisEntryData("saveafteraudit");
                    // 参保标准
                    final DynamicObject sinsurstd = dataEntity.getDynamicObject("sinsurstd");
                    final FileSinSurStdVo originalData = getOriginalData();
                    // 变更日期
                    Date entryBsedDate = dataEntity.getDate("bsed");
                    // 情况一：参保标准为原数据的恢复
                    if (sinsurstd != null && originalData.getSinSurStdId().equals(sinsurstd.getLong("id"))) {
                        setBsled(originalData.getBsled());
                    } else {
                        Date entryBsledDate = genEntryBsledDate(sinSurFile, sinsurstd, entryBsedDate, originalData);
                        setBsled(entryBsledDate);
                    }
                } else {
                    // 取消变更
                    getPageCache().put("propertyChange", "false");
                    // 恢复老值
                    getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
                    getView().updateView("sinsurstd");
                }
                break;
            case "saveafteraudit":
                // Re-invokes save with "callBack" set so beforeDoOperation skips validation on
                // this second attempt; "No" simply leaves the form unsaved.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    final OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("callBack", "true");
                    // 缓存基数信息
                    operateOption.setVariableValue("originalData", getPageCache().get("originalData"));
                    getView().invokeOperation("saveafteraudit", operateOption);
                }
                break;
            case DELETE_SIN_SUR_STD:
                deleteSinSurStd(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 缴费方维度（险种+统筹类型可修改标识）
     */
    private void setWelfareTypeInsuranceTypeAttrEnable() {
        // The standard's row order and this collection's order are the same, so the running index
        // below is each row's grid index.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<Long> welfareTypeIds = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        // 获取缴费方可修改标识
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        int index = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            // Insured rows get per-field enablement from the per-type settings. Uninsured rows
            // have every payer field key in FILED_INSURANCE_TYPE_ATTR_MAP greyed out.
            if (dynamicObject.getBoolean("insured")) {
                // 如果参保的话，统筹类型可修改标识设置可编辑
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                setWelfareTypeInsuranceTypeAttrEnable(true, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            } else {
                // 如果未参保的话，统筹类型可修改标识设置置灰
                for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    getView().setEnable(false, index, new String[] {mapEntry.getKey()});
                }
            }
            // Incremented on both branches; skipping it would shift every later row's enablement
            // onto the wrong grid row.
            index ++;
        }
    }

    /**
     * 险种维度创建并绘制分录
     * 
     * @param sinSurBases 社保档案基数
     */
    private void createAndDrawEntry(DynamicObject[] sinSurBases) {
        // Rows follow the order of the standard's "stdentryentity". Only types that have a base
        // record get a row, so a standard type with no record produces no row.
        DynamicObject fileSinSurStd = getModel().getDataEntity();
        DynamicObject sinSurStd = fileSinSurStd.getDynamicObject("sinsurstd");
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        final DynamicObject sinSurFile = fileSinSurStd.getDynamicObject("sinsurfile");
        // 查询缴费单位对应的参保地
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter entry = getTableValueSetter();
        // Both key fields are added after the fields that getTableValueSetter prepares, so each
        // addRow value array must end with boid and then the pk value, in that order.
        entry.addField("entryboid", new Object[0]);
        entry.addField("entrypkvalue", new Object[0]);

        // sinSurBases中相同的险种保留一个
        Map<Long, DynamicObject> sinSurBaseMap = Arrays.stream(sinSurBases)
            .collect(Collectors.toMap(base -> base.getLong("welfaretype.id"), base -> base, (oldVal, newVal) -> oldVal));

        for (int i = 0; i < stdentryentity.size(); i++) {
            DynamicObject stdEntity = stdentryentity.get(i);
            long insurtypeId = stdEntity.getLong("insurtype.id");
            DynamicObject dynamicObject = sinSurBaseMap.get(insurtypeId);
            if (dynamicObject != null) {
                // 当前险种ID
                DynamicObject welfareType = dynamicObject.getDynamicObject("welfaretype");
                long welfareTypeId = welfareType.getLong("id");
                // 获取基数上下限等系统配置信息
                Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = getWelfareTypeInsuranceTypeSystemValue(fileSinSurStd.getDynamicObject("sinsurstd"), dynamicObject,
                    welfareTypeId, sinSurFile.getLong("person.id"), placeOfWelfareId);
                // 缴费方属性值
                Map<String, String> insuranceTypeAttrValueMap = getInsuranceTypeAttrValue(dynamicObject);

                // 添加分录行
                entry.addRow(new Object[] {welfareType.getString("name"), welfareTypeId, dynamicObject.getDate("bsed"), dynamicObject.getDate("bsled"), dynamicObject.getBoolean("insured"),
                    // 个人缴费基数,根据缴费方属性显示，属性控制可修改
                    HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("personalcontribution")) ? null : insuranceTypeAttrValueMap.get("personalcontribution"),
                    // 单位缴费基数,根据缴费方属性显示，属性控制可修改
                    HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("companycontribution")) ? null : insuranceTypeAttrValueMap.get("companycontribution"), dynamicObject.getString("description"),
                    // 个人基数上限
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")),
                    // 个人基数下限
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")),
                    // 单位基数上限
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")),
                    // 单位基数下限
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")),
                    dynamicObject.getLong("boid"), dynamicObject.getPkValue()});
                // The index passed is the position in the standard's entries, which can be higher
                // than the new row's index when earlier types had no base record.
                SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent =
                    new SinSurFileBaseAddPageAttributeEvent(entry, HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject), i);
                // 设置其他字段值
                SinSurFileStdServiceHelper.tableValueSetterAddAttribute(sinSurFileBaseAddPageAttributeEvent);
            }
        }
        // Rows are created in one batch in init mode, then the grid is refreshed once.
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 缓存初始数据
     * 
     * @param sinSurBases 基数信息
     */
    private void cacheOriginalData(DynamicObject[] sinSurBases) {
        // The snapshot covers the header dates, file id and standard id, plus every base record
        // with its coverage-type lines and full attribute maps.
        DynamicObject fileSinSurStd = getModel().getDataEntity();
        FileSinSurStdVo fileSinSurStdVo = new FileSinSurStdVo();
        fileSinSurStdVo.setBsed(fileSinSurStd.getDate("bsed"));
        fileSinSurStdVo.setBsled(fileSinSurStd.getDate("bsled"));
        fileSinSurStdVo.setSinSurFileId(fileSinSurStd.getLong("sinsurfile.id"));
        fileSinSurStdVo.setSinSurStdId(fileSinSurStd.getLong("sinsurstd.id"));

        // Keyed by welfare type id. put replaces, so when several records share a type the last
        // one read is kept.
        Map<Long, FileSinSurBaseVo> fileSinSurBaseVos = new HashMap<>(16);
        for (DynamicObject sinSurBase : sinSurBases) {
            FileSinSurBaseVo fileSinSurBaseVo = new FileSinSurBaseVo();
            fileSinSurBaseVo.setPkValue(sinSurBase.getLong("id"));
            fileSinSurBaseVo.setSinSurStdId(sinSurBase.getLong("sinsurstd.id"));
            fileSinSurBaseVo.setBsed(sinSurBase.getDate("bsed"));
            fileSinSurBaseVo.setBsled(sinSurBase.getDate("bsled"));
            fileSinSurBaseVo.setInsured(sinSurBase.getBoolean("insured"));
            fileSinSurBaseVo.setWelfareTypeId(sinSurBase.getLong("welfaretype.id"));
            fileSinSurBaseVo.setFileSinSurStdId(sinSurBase.getLong("sinsurfilestd.id"));
            fileSinSurBaseVo.setDescription(sinSurBase.getString("description"));
            fileSinSurBaseVo.setAttribute(HRDynamicObjectUtils.convertDynamicObjectToMap(sinSurBase));
            // 统筹类型分录
            DynamicObjectCollection dynamicObjectCollection = sinSurBase.getDynamicObjectCollection("entryentity");
            List<SinSurBaseVo> sinSurBaseVos = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                SinSurBaseVo sinSurBaseVo = new SinSurBaseVo();
                sinSurBaseVo.setInsuranceItemId(dynamicObject.getLong("insuranceitem.id"));
                sinSurBaseVo.setInsurancePropId(dynamicObject.getLong("insuranceprop.id"));
                sinSurBaseVo.setNumValue(dynamicObject.getString("numvalue"));
                sinSurBaseVo.setAttribute(HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject));
                sinSurBaseVos.add(sinSurBaseVo);
            }
            fileSinSurBaseVo.setSinSurBases(sinSurBaseVos);
            fileSinSurBaseVos.put(sinSurBase.getLong("welfaretype.id"), fileSinSurBaseVo);
        }
        fileSinSurStdVo.setFileSinSurBaseVos(fileSinSurBaseVos);
        // 缓存原始数据
        IPageCache pageCache = getPageCache();
        // Stored as JSON under "originalData". This is the text that beforeDoOperation and
        // confirmCallBack pass to save-and-audit.
        pageCache.put("originalData", SerializationUtils.toJsonString(fileSinSurStdVo));
    }


}
