/*
 * Handles the scheme level of an insurance file linked to an add-employee document, covering three
 * events: lookup filtering, field changes and saving. Each is skipped on the history page, and
 * each is blocked when validateExistSinSurFile returns true. Saving uses a confirmation round
 * trip: confirmCallBack re-invokes save with a "callBack" option, and beforeDoOperation then skips
 * validate. A "propertyChange" page-cache flag, set when a scheme change is rejected, makes
 * propertyChanged ignore the change event raised by restoring the old value.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * 关联增员单的参保档案-参保方案层级
 */
public class SinSurFileStdAddNewEdit extends SinSurFileStdEdit implements SITBaseConstants {
    /**
     * 社保方案过滤
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // A missing "ishispage" parameter counts as false, so the scheme filter only applies when
        // the parameter is present and true.
        Boolean isHisPage = (Boolean)this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage != null && isHisPage) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if (StringUtils.equals("sinsurstd", key)) {
            // When validateExistSinSurFile returns true, the lookup is cancelled outright rather
            // than filtered.
            if (validateExistSinSurFile()) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            beforeSinSurStdSelect(beforeF7SelectEvent);
        }
    }

    /**
     * 字段值改变处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        Boolean isHisPage = (Boolean)this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage != null && isHisPage) {
            return;
        }
        // While validateExistSinSurFile is true, no field change is handled, so no cascaded
        // updates or prompts occur.
        if (validateExistSinSurFile()) {
            return;
        }
        ChangeData[] changeSet = evt.getChangeSet();
        String fieldKey = evt.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        // confirmCallBack puts this flag just before it restores the previous scheme after a No
        // answer. Consuming it here swallows the change event from that restore, so the revert
        // does not prompt again.
        String propertyChange = getPageCache().get("propertyChange");
        if (HRStringUtils.isNotEmpty(propertyChange)) {
            getPageCache().remove("propertyChange");
            return;
        }
        switch (fieldKey) {
            case "bsed": {
                // Only the first ChangeData is passed on, so each handler works on a single
                // changed row.
                propertyChangedBsed(changeSet[0], dataEntity);
                break;
            }
            case "insured": {
                insuredPropertyChanged(changeSet[0], sinSurFile);
                break;
            }
            case "sinsurstd": {
                propertyChangedSinSurStd(changeSet[0], CHANGE_SIN_SUR_STD);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        // The save checks run only if nothing earlier, including super.beforeDoOperation, has
        // already cancelled the save.
        if (HRStringUtils.equals(operateKey, "save") && !args.cancel) {
            if (validateExistSinSurFile()) {
                args.setCancel(true);
                return;
            }
            //存在待确认的变更时取消保存
            String propertyChangedConfirm = this.getPageCache().get("propertyChangedConfirm");
            if (HRStringUtils.isNotEmpty(propertyChangedConfirm)) {
                args.setCancel(true);
                return;
            }
            boolean validate = false;
            // A save invoked from confirmCallBack carries "callBack", so validate is not run again
            // and the save proceeds. On a normal save, a true result from validate cancels it.
            if (!operateOption.tryGetVariableValue("callBack", new RefObject())) {
                validate = validate(args);
            }
            if (!validate) {
                // roundContribution may cancel the save itself. Only an uncancelled save gets the
                // cached original data and the file status as operation variables.
                roundContribution(args);
                if (!args.cancel) {
                    operateOption.setVariableValue("originalData", this.getPageCache().get("originalData"));
                    operateOption.setVariableValue("status", getModel().getDataEntity().getString("sinsurfile.status"));
                }
            } else {
                args.setCancel(true);
            }
        }
    }

    /**
     * 窗口返回值处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "save":
                // A Yes answer re-invokes save with "callBack" set, which lets beforeDoOperation
                // skip validation on the second pass.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("callBack", "true");
                    this.getView().invokeOperation("save", operateOption);
                }
                break;
            case DELETE_SIN_SUR_STD:
                deleteSinSurStd(messageBoxClosedEvent);
                break;
            case CHANGE_SIN_SUR_STD: // 更改社保方案
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // When original data exists, the scheme change is written as history entries
                    // through createHisEntryData("save"). Otherwise, entries are built from the
                    // newly chosen scheme.
                    if (getOriginalData() != null) {
                        this.createHisEntryData("save");
                    } else {
                        DynamicObject dataEntity = getModel().getDataEntity();
                        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
                        createEntryData(sinSurStd);
                    }
                } else {
                    // The flag must be set before setValue, because restoring the previous scheme
                    // from getCustomVaule fires propertyChanged, which would otherwise treat the
                    // restore as a new change.
                    this.getPageCache().put("propertyChange", "false");
                    this.getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
                    this.getView().updateView("sinsurstd");
                }
                break;
            default:
                break;
        }
    }

}
