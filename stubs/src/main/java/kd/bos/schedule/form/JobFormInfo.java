package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.schedule.api.JobInfo;

/** Stand-in for the scheduler's job as a form started it: its params, job and parent page. */
public class JobFormInfo {
    private final JobInfo jobInfo;
    private final Map<String, Object> params;
    private final String parentPageId;

    public JobFormInfo(JobInfo jobInfo, Map<String, Object> params, String parentPageId) {
        this.jobInfo = jobInfo;
        this.params = params;
        this.parentPageId = parentPageId;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getParentPageId() {
        return parentPageId;
    }
}
