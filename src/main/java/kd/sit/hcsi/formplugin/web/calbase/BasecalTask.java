/*
 * Runs in the background and polls a base-calculation record once a second, turning its total,
 * success and fail counts into a completion percentage that it reports to the task framework. The
 * loop ends in one of four cases: the record can no longer be found, the percentage reaches 100,
 * the sleeping thread is interrupted, or the percentage has not changed for more than three hours.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;

/**
 * 基数计算后台任务
 *
 */
public class BasecalTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(BasecalTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 轮询计算记录以反馈进度
        Long recordId = (Long) map.get("recordId");
        DynamicObject record;
        int progress;
        int preProgress = 0;
        Date preChangeTime = new Date();
        Date now ;
        while (true) {
            record = BaseCalHelper.queryRecord(recordId);
            if (record == null) {
                // 计算记录不存在
                return;
            }
            // The percentage is reset on every pass, so a record whose total has dropped to 0
            // reports 0 rather than the previous value.
            progress = 0;
            int total = record.getInt("total");
            int success = record.getInt("success");
            int fail = record.getInt("fail");
            int finishCount = success + fail;
            // With total 0 progress stays 0, and only the stall timeout below ends the loop.
            // Otherwise the ratio is rounded to two places before scaling: 1 of 3 gives 0.33, so
            // 33; 199 of 200 gives 0.995, rounded to 1.00, but is held at 99 until every row is
            // finished.
            if (total != 0) {
                // 四舍五入，保留两位小数
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)),2,BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                if (progress >= 100 && finishCount < total) {
                    progress = 99;
                }
            }
            if (progress >= 100) {
                // The value 100 is reported only once, and the polling then stops.
                HRBackgroundTaskHelper.getInstance().feedbackProgress(super.taskId, 100, "",null);
                return;
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(super.taskId, progress, "",null);
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                logger.error("休眠失败：{}",e.getMessage());
                // The catch clears the interrupt flag, so it is set again here so that callers
                // further up the stack can still see it. The task then ends without reporting 100.
                Thread.currentThread().interrupt();
                return;
            }
            now = new Date() ;
            // 进度是有变化的
            if (progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }
            // The stall clock restarts only when the percentage moves. Because preProgress starts
            // at 0, a record that stays at 0 from the first pass times out about three hours after
            // the task began.
            if((now.getTime() - preChangeTime.getTime()) > 10800000L /* 3h */){
                // 如果一直没动，且已经超过3个小时，后台任务直接返回
                return;
            }
        }
    }
}
