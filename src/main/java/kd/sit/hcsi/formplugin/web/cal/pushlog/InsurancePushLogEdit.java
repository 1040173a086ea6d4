/*
 * Adjusts a push-log bill when it is shown and gates its three detail-export operations behind a
 * function permission. Before binding, the tab name is updated from the number field, panels are
 * hidden by push type, the advanced bar items are enabled and the bill is forced into view status.
 * Before each export, checkFuncPerm picks the permission entity by the app that opened the form.
 * On refusal it shows an error, cancels the operation and writes an export log entry.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;

public class InsurancePushLogEdit extends AbstractBasePlugIn {
	private static final String HRQXX1275 = "3=739I1MVNDI";
	private static final String HRQXX0525 = "2NCDK0ZD9WEQ";

    @Override
	public void beforeBindData(EventObject eventObject) {
    	UpdateTabNameHelper.updateTabName(this.getView(), "number");
    	String pushtype = getModel().getDataEntity().getString("pushtype");
    	// 按推送类型控制推送和召回相关面板的显示
    	if(HRStringUtils.equals(pushtype,"1")){
    		// Push type "1" hides the two recall panels. Any other value, including null, hides
    		// the push-fail panel and the withhold date and type fields.
    		this.getView().setVisible(Boolean.FALSE, "recallsuccessap","recallfailap");    		
    	}else{
    		this.getView().setVisible(Boolean.FALSE, "pushfailap","withholddate","withholdtype");
    	}
    	this.getView().setEnable(Boolean.TRUE, "advconbaritemap","advconbaritemap1","advconbaritemap2");
    	((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
	}
    
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    	FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();

		switch (opKey) {
		// 推送失败明细的导出
		case "exportentry_pushfail":
			// checkFuncPerm cancels the operation itself through args, so the switch only needs to
			// call it; after the call, the return and the break both end the method.
			if (this.checkFuncPerm(args)) {
				return;
			}
			break;
		// 召回明细的导出
		case "exportentry_recall":
			if (this.checkFuncPerm(args)) {
				return;
			}
			break;
		// 召回失败明细的导出
		case "exportentry_recallfail":
			if (this.checkFuncPerm(args)) {
				return;
			}
			break;
		default:
		}

	}
    
    /**
	 * 判断是否有导出推送日志权限，无权限时提示、取消操作并记录日志
	 *
	 * @param args 操作事件参数
	 * @return 无权限时返回 true
	 */
	private boolean checkFuncPerm(BeforeDoOperationEventArgs args) {
		// The app id decides which permission is checked. "hsas" checks against
		// hsas_insurancedata, and every other app id, including null, checks against
		// hcsi_sinsurtask. Both branches use the same permission item constant.
		String appId = this.getView().getFormShowParameter().getAppId();

		if ("hsas".equals(appId)) {
			boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
					"/UHMBBGZQ65X", "hsas_insurancedata", HRQXX1275);
			if (!hasPerm) {
				String msg = ResManager.loadKDString("无“社保数据查询”的“导出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_3",
						"sit-hcsi-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
				// Cancelling stops the export. The log entry then records the denied attempt with
				// the same message the user sees.
				args.setCancel(true);
				SITLogServiceHelper.addLog(this.getView(),
						ResManager.loadKDString("导出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin",
								new Object[0]),
						msg);
				return true;
			}
		} else {
			boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
					"2AXKDRPJUQ77", "hcsi_sinsurtask", HRQXX1275);
			if (!hasPerm) {
				String msg = ResManager.loadKDString("无“社保计算”的“导出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_1",
						"sit-hcsi-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
				args.setCancel(true);
				SITLogServiceHelper.addLog(this.getView(),
						ResManager.loadKDString("导出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin",
								new Object[0]),
						msg);
				return true;
			}
		}
		return false;
	}
}
