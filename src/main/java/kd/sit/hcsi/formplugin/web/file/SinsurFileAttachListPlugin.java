/*
 * Adds checks and form navigation to a list's toolbar operations for social-insurance bases.
 * Before the history-view operation runs, the current user's permission is checked, and the
 * operation is cancelled if it is missing. After an operation runs, the form matching its key is
 * opened. Because a cancelled history operation never reaches afterDoOperation, the history list
 * opens only for permitted users. Both handlers compare the operation key against the four private
 * constants.
 */
package kd.sit.hcsi.formplugin.web.file;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 人员社保档案附件替换列表插件
 *
 */
public class SinsurFileAttachListPlugin extends AbstractListPlugin {

    /** 查看当前社保基数的 */
    private static final String VIEW_SIN_SUR_BASE = "donothing_viewsinsurbase";
    /** 查看历史社保基数的 */
    private static final String VIEW_HIS_SIN_SUR_BASE = "donothing_viewhissinsurbase";
    /** 基数生成器 */
    private static final String GEN_BASE_BY_RULE = "donothing_genbasebyrule";
    /** 社保计算记录 */
    private static final String VIEW_BASE_CALRECORD = "donothing_viewbasecalrecord";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the history-view key is checked here; every other operation key passes through
        // unchanged.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // 校验：历史版本信息在哪卡页面都存在，有权限的角色才可以操作
        if (HRStringUtils.equals(operateKey, VIEW_HIS_SIN_SUR_BASE)) {
            // The check runs for the current user against fixed app, entity and permission-item
            // ids, with hcsi_sinsurbase as the entity.
            boolean hasPerm =
                SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurbase",
                    "2A5WA/Z4YAET"); // 社保基数设置-历史版本信息-查看

            if (!hasPerm) {
                getView().showTipNotification(ResManager.loadKDString("无“社保基数设置”的“历史版本信息”权限，请联系管理员。", "SinsurFileAttachListPlugin_0", "sit-hcsi-formplugin", new Object[0]));
                // Cancelling stops the operation, so afterDoOperation never opens the history list
                // for a user without this permission.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, VIEW_SIN_SUR_BASE)) {// 查当前社保基数
            ListShowParameter sinSurBaseListForm = SinSurFileStdServiceHelper.getSinSurBaseListForm();
            // The page id is the parent's page id plus a fixed suffix, so each parent page opens
            // this list under one fixed id.
            sinSurBaseListForm.setPageId(getView().getPageId() + "currentsinsurbaselist");
            getView().showForm(sinSurBaseListForm);
        } else if (HRStringUtils.equals(operateKey, VIEW_HIS_SIN_SUR_BASE)) {// 社保基数设置--历史版本信息列表
            ListShowParameter sinSurBaseListForm = SinSurFileStdServiceHelper.getSinSurBaseHisListForm();
            // The history list's page id also appends the current user id, so it differs by user
            // as well as by parent page.
            sinSurBaseListForm.setPageId(getView().getPageId() + "hissinsurbaselist" + RequestContext.get().getCurrUserId());
            getView().showForm(sinSurBaseListForm);
        } else if (HRStringUtils.equals(operateKey, GEN_BASE_BY_RULE)) {
            // 基数生成器
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hcsi_genbasepre");
            // The base generator opens as a modal dialog with no page id set, unlike the three
            // list views.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        } else if (HRStringUtils.equals(operateKey, VIEW_BASE_CALRECORD)) {// 查看社保基数的计算记录
            ListShowParameter showParameter = new ListShowParameter();
            // Calculation records open as a generic bos_list page for the hcsi_basecalrecord bill,
            // in a new main tab, with a fixed suffix on the parent page id.
            showParameter.setBillFormId("hcsi_basecalrecord");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(getView().getPageId() + "_basecalrecord");
            getView().showForm(showParameter);
        }
    }
}
