/*
 * Progress-ball click handler for base-calculation jobs. A click opens the hcsi_basecalprogress
 * modal form unless one already exists. It passes the job's custom parameters plus the app id, the
 * task id, the parent page id and a flag marking the open as coming from the ball. release reports
 * whether the scheduled task has ended.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * 基数计算任务显示进度按钮点击事件
 */
public class BaseCalTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs eventArgs) {
		showProgressForm();
	}

	@Override
	public void itemClick(ItemClickEventArgs eventArgs) {
	}

	@Override
	public boolean release() {
		// 任务已结束时返回 true
		TaskInfo taskInfo = queryTask();
		if (taskInfo.isTaskEnd()) {
			return true;
		}
		return false;
	}

	public void showProgressForm() {
		if (isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hcsi_basecalprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParams(getJobFormInfo().getParams());
		showParameter.setCustomParam("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
		// BaseCalProgressPlugin reads sch_taskid on close to confirm the finished task instead of
		// creating a new background task.
		showParameter.setCustomParam("sch_taskid", getTaskId());
		showParameter.setCustomParam("openByProgressBall", "1");
		showParameter.setCustomParam("parentPageId", getJobFormInfo().getParentPageId());
		IFormView view = getParentView();
		// Falls back to the main view when there is no parent view.
		if (view == null) {
			view = getMainView();
		}
		view.showForm(showParameter);
		// The form is shown through the chosen view, and sendFormAction pushes that view's pending
		// actions from the main view.
		this.getMainView().sendFormAction(view);
		setProgressPageId(showParameter.getPageId());
	}

}
