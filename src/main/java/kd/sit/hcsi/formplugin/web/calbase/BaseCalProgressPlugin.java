/*
 * Drives a modal progress view for a base-calculation record whose id arrives as the recordId
 * custom parameter. initialize registers the plugin on the progress bar and afterBindData starts
 * it. On each onProgress tick the record is reloaded and setFormInfo fills the count, elapsed-time
 * and percentage labels, then feeds the percentage back to the bar. When the percentage reaches
 * 100, or a tick finds no record, stopProgress shows the finish panel, stops the bar and refreshes
 * the parent view. On close, an unfinished calculation opened directly becomes a background task,
 * while a finished one opened from a task ball confirms that task.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 查看计算进度
 */
public class BaseCalProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String KEY_TOTALLABEL = "totallabel";
    private static final String WAIT = "wait";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String KEY_PANEL_FINISH = "panelfinish";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";
    private static final String KEY_PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CLOSE = "btnclose";
    private static final String KEY_PANEL_HANDLING = "panelhandling";
    private static final String KEY_TIMELABEL = "timelabel";
    private static final String KEY_RECORDID = "recordId";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        progress.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The finish panel and close button stay hidden until setStopProgressFormInfo shows them.
        this.getView().setVisible(false, KEY_PANEL_FINISH, BTN_CLOSE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject record = getRecord();
        // With a null event this only fills the labels. A null record here leaves zeros on screen
        // instead of stopping the bar.
        setFormInfo(record, null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Starting the bar after binding makes the framework call onProgress on each tick.
        startTask();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        // 进度条
        if (SITStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            DynamicObject record = getRecord();
            setFormInfo(record, progressEvent);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        DynamicObject record = getRecord();
        if (null != record) {
            Date endtime = record.getDate("endtime");
            // BaseCalTaskClick sets sch_taskid when it opens this form. An empty value is taken to
            // mean the form was opened some other way.
            String floatingTaskId = (String)this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            Map<String, Object> params = new HashMap<>(16);
            params.put(KEY_RECORDID, record.getLong("id"));
            // 不是从进度球打开且计算未结束时，转为后台任务继续计算
            if (SITStringUtils.isEmpty(floatingTaskId) && null == endtime) {
                HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                String ballName =
                    ResManager.loadKDString("基数计算{0}", "BaseCalProgressPlugin_0", "sit-hcsi-formplugin",
                        new Object[] {record.getString("number")});
                String bgTaskId = instance.createBaskgroundTask("sit_hcsi_basecal", ballName, true,
                    this.getView().getMainView().getPageId(), this.getView().getParentView().getPageId(), params);
                instance.showBaskgroundTask(bgTaskId);
            } else if (SITStringUtils.isNotEmpty(floatingTaskId) && null != endtime) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "COMPLETED");
            }
        }
    }

    /**
     * 开启任务
     */
    private void startTask() {
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
        progressBar.start();
    }

    /** 取当前组件的计算记录对象 */
    private DynamicObject getRecord() {
        // The record is queried again on every call, so each tick sees the latest counts.
        Long recordId = (Long)this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        return BaseCalHelper.queryRecord(recordId);
    }

    /** 结束计算进度 */
    private void stopProgress() {
        setStopProgressFormInfo();
        ProgressBar bar = this.getControl(KEY_PROGRESSBARAP);
        // The bar is forced to 100 before it stops, because stopProgress is also reached when the
        // record is missing and the computed percentage is 0.
        bar.setPercent(100);
        bar.stop();
        updateParentView();
    }

    /** 已计算完成，更新展示信息 */
    private void setStopProgressFormInfo() {
        this.getView().setVisible(false, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(true, BTN_CLOSE, KEY_PANEL_FINISH);
    }

    /**
     * 根据计算记录设置前端页面相关内容
     *
     * @param record 计算记录
     * @param progressEvent 进度事件，可为空
     */
    private void setFormInfo(DynamicObject record, ProgressEvent progressEvent) {
        int total = 0;
        int success = 0;
        int fail = 0;
        Date startTime = new Date();
        Date endTime = new Date();
        // When no record is found, the defaults apply: zero counts and the current time.
        if (null != record) {
            total = record.getInt("total");
            success = record.getInt("success");
            fail = record.getInt("fail");
            startTime = record.getDate("starttime");
            endTime = record.getDate("endtime");
        } else if (null != progressEvent) {
            // A missing record during a tick ends the progress at once, so the bar does not keep
            // ticking on a record that cannot be read.
            stopProgress();
        }
        int finish = success + fail;
        int wait = total - finish;
        // Clamped at zero. For example, total 5, success 4 and fail 3 give -2, which is shown as
        // 0.
        if (wait < 0) {
            wait = 0;
        }
        // 总数
        Label totalLabel = this.getControl(KEY_TOTALLABEL);
        totalLabel.setText(String.valueOf(total));
        // 待处理
        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(wait));
        // 成功
        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));
        // 失败
        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));
        Label labelTime = this.getView().getControl(KEY_TIMELABEL);

        // A null start time, or an end time still null while running, falls back to now. A running
        // calculation therefore shows time elapsed up to the current tick.
        startTime = null == startTime ? new Date() : startTime;
        endTime = null == endTime ? new Date() : endTime;
        String consumeTime = SITDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat
            .format(ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0", "sit-hcsi-formplugin", new Object[0]), consumeTime);
        labelTime.setText(msg);

        int percentage = 0;
        Label labelPercentage = this.getView().getControl(PROGRESS_NUM_LABEL);
        // Example: finish 7 of total 9 gives 0.7777, truncated to 0.77 at scale 2 and shown as 77.
        // With total 0 the percentage stays 0 and its label is left unchanged.
        if (total > 0) {
            percentage = (new BigDecimal(String.valueOf(finish)))
                .divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100"))
                .intValue();
            labelPercentage.setText(String.valueOf(percentage));
        }

        // Because of the truncation, this reaches 100 only when finish is at least total.
        if (percentage >= 100) {
            stopProgress();
        }
        if (null != progressEvent) {
            // Passing the percentage back on the event sets the bar position for this tick.
            progressEvent.setProgress(percentage);
        }
    }

    /** 刷新父页面 */
    private void updateParentView() {
        IFormView parentView = this.getView().getParentView();
        // 刷新
        if (null != parentView) {
            // The refresh is invoked on the parent. sendFormAction then pushes the parent's
            // pending actions, since that page is a different view from this one.
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

}
