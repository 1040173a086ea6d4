package kd.bos.schedule.api;

import java.util.Map;

/** Stand-in for the scheduler's task state: progress, status and the job it runs. */
public class TaskInfo {
    private final String id;
    private final String jobKey;
    private final Map<String, Object> params;
    private volatile int progress;
    private volatile String status = "RUNNING";

    public TaskInfo(String id, String jobKey, Map<String, Object> params) {
        this.id = id;
        this.jobKey = jobKey;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public String getJobKey() {
        return jobKey;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return !"RUNNING".equals(status);
    }
}
