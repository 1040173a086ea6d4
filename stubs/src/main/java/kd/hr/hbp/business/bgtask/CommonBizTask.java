package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;

/** Stand-in for the HR layer's background task: the helper runs execute on a thread with its params. */
public abstract class CommonBizTask {
    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
