/*
 * Dialog that collects a social-insurance period and one or more payer units, checks them and
 * returns matching task ids to the page that opened it. registerListener hooks both F7 fields to
 * beforeF7Select, which narrows the period list by period type and hands payer filtering to
 * SocialInsuranceCalHelper. On donothing_ok, beforeDoOperation checks input and permission, then
 * queries hcsi_sinsurtask rows for the chosen payers and period. If none match, it cancels with a
 * tip; otherwise it returns their ids Base64-serialized under "taskIds" and closes itself.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * hcsi_sinsurtask
 * 社保任务发起的确认插件
 */
public class InsuranceTaskConfirmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String DONOTHING_OK = "donothing_ok";
    private static final String KEY_SINSURPERIOD = "sinsurperiod";
    private static final String KEY_WELFAREPAYER = "welfarepayer";
    private static final String PERMISSION_HRQXX0455 = "2M772PSQF9=L";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit periodEdit = this.getControl(KEY_SINSURPERIOD);
        // Registering this plugin on both fields is what routes their lookups to beforeF7Select
        // below.
        periodEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit welfarePayerEdit = this.getControl(KEY_WELFAREPAYER);
        welfarePayerEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case KEY_SINSURPERIOD:
                // 按期间类型过滤社保期间
                QFilter qFilter = new QFilter("periodtype", "=", 1010L);
                param.getListFilterParameter().setFilter(qFilter);
                break;
            case KEY_WELFAREPAYER:
                // The helper receives the entity key so it can build the payer filter for the task
                // entity.
                SocialInsuranceCalHelper.setWelfarePayerF7Filter(param, "hcsi_sinsurtask");
                break;
            default:

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (DONOTHING_OK.equals(operateKey)) {
            // 校验必填参数和权限，不通过时取消操作
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject periodDy = dataEntity.getDynamicObject(KEY_SINSURPERIOD);
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(KEY_WELFAREPAYER);
            // Each failed check shows its own notification, so several messages can appear at
            // once. The cancel decision comes afterwards in one combined condition.
            if (HRObjectUtils.isEmpty(periodDy)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“社保期间”。",
                        "InsuranceTaskConfirmPlugin_2", "sit-hcsi-formplugin", new Object[0]));
            }
            if (CollectionUtils.isEmpty(dyColl)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“实际参保单位”。",
                        "InsuranceTaskConfirmPlugin_3", "sit-hcsi-formplugin", new Object[0]));
            }
            if (!SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_sinsurtask", PERMISSION_HRQXX0455)) {
                this.getView().showErrorNotification(ResManager.loadKDString("对不起，您的“社保计算”的“导出社保明细”权限已发生变更，无法继续操作，请重新打开页面。",
                        "InsuranceTaskConfirmPlugin_0", "sit-hcsi-formplugin", new Object[0]));
            }
            // The permission is queried again here rather than reusing the earlier result. Because
            // of short-circuiting, checkCancelDataRight runs only when the other three checks
            // pass, and a true result from it also cancels.
            if (HRObjectUtils.isEmpty(periodDy) || CollectionUtils.isEmpty(dyColl)
                    || !SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_sinsurtask", PERMISSION_HRQXX0455)
                    || SITPermissionServiceHelper.checkCancelDataRight(this.getView())) {
                args.setCancel(true);
                return;
            }
            // The set drops duplicate payer ids; 16 is only the initial capacity.
            Set<Long> welfarePayerIds = new HashSet<>(16);

            long periodId = periodDy.getLong("id");
            for (DynamicObject dyObj : dyColl) {
                // fbasedataid_id holds the id of the base-data record behind each row of the
                // multi-select field.
                welfarePayerIds.add(dyObj.getLong("fbasedataid_id"));
            }
            // 通过参保单位和期间查询社保明细的id集合
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
            QFilter qFilter = new QFilter("welfarepayer", "in", welfarePayerIds);
            qFilter.and("sinsurperiod", "=", periodId);
            // Only the id column of the matching task rows is read.
            DynamicObjectCollection taskDys = taskHelper.queryOriginalCollection("id", qFilter.toArray());
            List<Long> taskIds = taskDys.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            // 如果没有数据，中断操作
            if (taskIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选社保期间和参保单位没有对应的社保明细，请重新选择参数。",
                        "InsuranceTaskConfirmPlugin_1", "sit-hcsi-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 参数校验完毕，返回选中id给父页面并关闭
            Map<String, String> returnData = new HashMap<>(1);
            // The id list is serialized to a Base64 string so it fits the String-valued map. The
            // parent has to decode the "taskIds" entry with the matching deserializer.
            returnData.put("taskIds", SerializationUtils.serializeToBase64(taskIds));
            this.getView().returnDataToParent(returnData);

            // The data is handed to the parent before the dialog closes.
            this.getView().close();
        }
    }
}
