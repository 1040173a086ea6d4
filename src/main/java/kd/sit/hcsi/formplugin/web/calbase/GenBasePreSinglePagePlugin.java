/*
 * Runs a single-file social insurance base calculation from a popup opened over a parent standard
 * form, which must pass the custom params sinSurFileId and sinsurstdId. On binding, isChangeBase
 * decides whether the base effective date stays editable or is locked to the parent's bsed, and
 * setBaseRuleValue fills the matching calculation rule, refreshed again on each bsed or match type
 * change. The donothing_cal operation validates the dates and rule, creates a calculation record,
 * calls the remote calculation service, hands its result to the parent and closes. The page cache
 * key continue_close, once set to "1", lets the form close without the unsaved-change prompt.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.BaseCalTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * Also listens for F7 selection so the insurance type picker can be narrowed to the parent
 * standard's entries.
 */
public class GenBasePreSinglePagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Operation key handled in afterDoOperation that triggers the calculation.
     */
    public static final String DONOTHING_CAL = "donothing_cal";
    /**
     * Serves both as the confirm callback id and as the page cache key whose value "1" lets
     * beforeClosed skip its prompt.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "continue_close";
    public static final String KEY_MATCHTYPE = "matchtype";
    public static final String KEY_SINSURTYPES = "sinsurtypes";
    public static final String KEY_BASECALRULE = "basecalrule";

    @Override
    public void registerListener(EventObject e) {
        // Routes the sinsurtypes picker's F7 event to beforeF7Select on this plugin.
        MulBasedataEdit sinsurtypeEdit = getView().getControl(KEY_SINSURTYPES);
        sinsurtypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        DynamicObject file = queryFile();
        Boolean isescrowstaff = file.getBoolean("isescrowstaff");

        // Outside the change-base case the base date is copied from the parent and disabled;
        // resetting the changed flag keeps this programmatic set from triggering the close
        // confirmation.
        if (!isChangeBase(file)) {
            Date sinsurstdBsed = getView().getParentView().getModel().getDataEntity().getDate("bsed");
            getModel().setValue("bsed", sinsurstdBsed);
            getView().setEnable(Boolean.FALSE, "bsed");
            getModel().setDataChanged(false);
        }

        // Match type is shown and required only for escrow staff; otherwise it stays hidden and
        // the actual welfare payer is used.
        ComboEdit matchtypeEdit = getControl(KEY_MATCHTYPE);
        matchtypeEdit.setMustInput(isescrowstaff);
        getView().setVisible(isescrowstaff, KEY_MATCHTYPE);

        // 带出基数计算规则
        setBaseRuleValue();

    }

    /**
     * Reads the file afresh by the opener's id on every call, so each caller sees current database
     * values.
     */
    private DynamicObject queryFile() {
        Long sinSurFileId = (Long) getView().getFormShowParameter().getCustomParam("sinSurFileId");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        return helper.queryOne(sinSurFileId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the continue_close prompt counts; it sets the flag first so the repeated
        // close passes beforeClosed.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
                && CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Blocks closing only while no flag is cached and the model reports changes, then asks for
        // confirmation under the continue_close callback id.
        if (SITStringUtils.isEmpty(this.getPageCache().get(CALLBACKID_CONTINUE_CLOSE)) && getModel().getDataChanged()) {
            e.setCancel(true);
            BizChangedHelper.showConfirm(this, getModel().getChangeDesc(), CALLBACKID_CONTINUE_CLOSE, null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case DONOTHING_CAL:
                // When this permission check returns true, the operation stops before any
                // validation or calculation.
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                    return;
                }
                Date bsed = getModel().getDataEntity().getDate("bsed");
                DynamicObject file = queryFile();
                if (file == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("档案不存在。", "GenBasePreSinglePagePlugin_4", "sit-hcsi-formplugin"));
                    return;
                }

                String matchType = getModel().getDataEntity().getString(KEY_MATCHTYPE);
                // 福利发放单位
                long welfarepayerId = file.getLong("welfarepayer.id");
                if (SITStringUtils.equals(matchType, "1")) {
                    welfarepayerId = file.getLong("welfarepayertheory.id");
                }
                // 按基数生效日期查找参保单位对应的基数计算规则
                Map<Long, Long> welfarepayerRulevRel = BaseCalHelper.getWelfarepayerRulevRelByBsed(Collections.singletonList(welfarepayerId), bsed);
                // An empty map means no rule is effective at bsed; the message names whichever
                // match mode was used.
                if (welfarepayerRulevRel.size() < 1) {
                    if (SITStringUtils.equals(matchType, "1")) {
                        this.getView().showErrorNotification(ResManager.loadKDString("在基数生效日期时点，根据“按理论参保单位匹配”无法找到基数计算规则。", "GenBasePreSinglePagePlugin_2", "sit-hcsi-formplugin"));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("在基数生效日期时点，根据“按实际参保单位匹配”无法找到基数计算规则。", "GenBasePreSinglePagePlugin_0", "sit-hcsi-formplugin"));
                    }
                    return;
                }
                long fileId = file.getLong("id");
                String caltype = BaseCalTypeEnum.ADD_OR_CHANGE_STD.getCode();
                Long sinsurstdId = (Long) getView().getFormShowParameter().getCustomParam("sinsurstdId");
                Date sinsurstdBsed = getView().getParentView().getModel().getDataEntity().getDate("bsed");
                // In the change-base case bsed must lie within the parent's bsed and bsled; the
                // strict after/before checks let either boundary day through.
                if(isChangeBase(file)){
                    caltype = BaseCalTypeEnum.CHANGE_BASE.getCode();
                    Date sinsurstdBsled = getView().getParentView().getModel().getDataEntity().getDate("bsled");
                    if(bsed.after(sinsurstdBsled) || bsed.before(sinsurstdBsed)){
                        this.getView().showErrorNotification(ResManager.loadKDString("仅调整基数时，基数生效日期必须在参保标准的生失效日期之间。", "GenBasePreSinglePagePlugin_3", "sit-hcsi-formplugin"));
                        return;
                    }
                }


                String status = file.getString("status");
                // For status A the base date must fall on the same day as the parent's bsed,
                // compared by day so the time of day is ignored.
                if(SITStringUtils.equals(status,"A") && !SITDateTimeUtils.dayEquals(sinsurstdBsed, bsed)){
                    this.getView().showErrorNotification(ResManager.loadKDString("基数生效日期必须为【{0}】。", "GenBasePreSinglePagePlugin_1", "sit-hcsi-formplugin",
                        SITDateTimeUtils.formatDate(sinsurstdBsed)));
                    return;
                }

                // The record is created before the service call so its id can be passed in params.
                long baseCalRecordId = BaseCalHelper.createBaseCalRecord(null, bsed, caltype);
                DynamicObjectCollection sinsurtypes = getModel().getDataEntity().getDynamicObjectCollection(KEY_SINSURTYPES);

                List<Long> sinsurtypeIds = new ArrayList<>(10);
                for (DynamicObject sinsurtype:sinsurtypes){
                    // Each multi-basedata row keeps the chosen insurance type id in
                    // fbasedataid_id.
                    sinsurtypeIds.add(sinsurtype.getLong("fbasedataid_id"));
                }

                Map<String, Object> params = new HashMap<>(16);
                params.put("baseCalRecordId", baseCalRecordId);
                params.put("fileIds", Collections.singletonList(fileId));
                params.put("welfarepayerId", welfarepayerId);
                params.put("sinsurtypeIds", sinsurtypeIds);
                params.put("sinsurstdId", sinsurstdId);
                params.put("stdBsed", sinsurstdBsed);
                params.put("isFileEdit", Boolean.TRUE);
                params.put("isSync",Boolean.TRUE);
                BaseCalHelper.addCalLog();
                // The parameter map goes to the sitcs SocInsuranceCalService as a single argument,
                // and its returned map is passed unchanged to the parent view.
                Map<String, Object> result = (Map<String, Object>) SITMServiceUtils.invokeSITService("sitcs", "SocInsuranceCalService", "baseCalService", new Object[]{params});
                this.getView().returnDataToParent(result);
                // Setting the flag before closing stops beforeClosed from prompting after a
                // successful run; sendFormAction pushes the returned data to the parent view.
                this.getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
                getView().sendFormAction(this.getView().getParentView());
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey){
            case KEY_SINSURTYPES:
                // Restricts the picker to the insurance types listed in the parent standard's
                // stdentryentity rows, and switches off the approved-only and used-only list
                // filters.
                DynamicObject sinsurstd = getView().getParentView().getModel().getDataEntity().getDynamicObject("sinsurstd");
                DynamicObjectCollection stdentryentity = sinsurstd.getDynamicObjectCollection("stdentryentity");
                List<Long> insurtypeIds = stdentryentity.stream().map(o -> o.getLong("insurtype.id")).collect(Collectors.toList());
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", insurtypeIds));
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setShowApproved(false);
                showParameter.setShowUsed(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // A new base date or match type can change which welfare payer and rule apply, so the
            // rule is looked up again.
            case "bsed":
            case KEY_MATCHTYPE:
                setBaseRuleValue();
                break;
            case KEY_SINSURTYPES:
                // Records the insurance type field in the business change set with ADD.
                BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), Collections.singletonList(key),
                    BizChangedHelper.OperateEnum.ADD);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the rule untouched while bsed is empty, because the lookup needs a date.
     */
    private void setBaseRuleValue() {
        // 带出基数计算规则
        Date bsed = getModel().getDataEntity().getDate("bsed");
        if (bsed == null) {
            return;
        }
        DynamicObject file = queryFile();
        long welfarepayerId = file.getLong("welfarepayer.id");
        String matchType = getModel().getDataEntity().getString(KEY_MATCHTYPE);
        if (SITStringUtils.equals(matchType, "1")) {
            welfarepayerId = file.getLong("welfarepayertheory.id");
        }
        Map<Long, Long> welfarepayerRulevRel = BaseCalHelper.getWelfarepayerRulevRelByBsed(Collections.singletonList(welfarepayerId), bsed);
        // The map is keyed by welfare payer id; a missing entry or a zero id both clear the rule
        // field.
        Long ruleId = welfarepayerRulevRel.get(welfarepayerId);
        if (ruleId != null && ruleId != 0L) {
            getModel().setValue(KEY_BASECALRULE, ruleId);
        } else {
            getModel().setValue(KEY_BASECALRULE, null);
        }
        // Removes the rule field from the business change set with DELETE after every refresh,
        // whether a rule was found or cleared.
        BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), Collections.singletonList(KEY_BASECALRULE),
            BizChangedHelper.OperateEnum.DELETE);
    }





    /**
     * 获取档案下生失效日期范围包含指定日期的非当前版本参保标准
     *
     * @param fileId 档案
     * @param bsed 基数生效日期
     * @return 参保标准
     */
    private DynamicObject getRefStd(Long fileId,Date bsed) {
        // Both date bounds are inclusive, so a standard whose bsed or bsled equals the given date
        // matches; only non-current versions with datastatus 1, 2 or 0 qualify, and only bsed and
        // sinsurstd.id are loaded.
        QFilter refFilter = new QFilter("sinsurfile", "=", fileId);
        refFilter.and("bsed", "<=", bsed);
        refFilter.and("bsled", ">=", bsed);
        refFilter.and("iscurrentversion", "=", Boolean.FALSE);
        refFilter.and("datastatus", "in", Arrays.asList("1","2","0"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        return helper.queryOne("bsed,sinsurstd.id", new QFilter[] {refFilter});
    }
    /**
     * 判断是调整参保标准还是仅调整基数
     * 档案状态为C时，若查到的参保标准与当前参保标准的生效日期相同且为同一参保标准，则判定为仅调整基数，否则为调整参保标准计算基数
     *
     * @param file 档案
     * @return 是否仅调整基数
     */
    private boolean isChangeBase(DynamicObject file){
        // The reference date is the parent form's bsed, not this form's, so the result does not
        // change when the user edits the base date.
        Long sinsurstdId = (Long) getView().getFormShowParameter().getCustomParam("sinsurstdId");
        Date sinsurstdBsed = getView().getParentView().getModel().getDataEntity().getDate("bsed");
        long fileId = file.getLong("id");
        if (SITStringUtils.equals(file.getString("status"), "C")) {
            DynamicObject refStd = getRefStd(fileId, sinsurstdBsed);
            // Date.equals compares to the millisecond, so the found version's bsed must match the
            // parent's exactly, unlike the day-level check in afterDoOperation.
            return refStd != null && sinsurstdBsed.equals(refStd.getDate("bsed")) && sinsurstdId == refStd.getLong("sinsurstd.id");
        } else {
            return false;
        }
    }
}
