package kd.bos.schedule.api;

/** Stand-in for the scheduler's job description: the app it belongs to. */
public class JobInfo {
    private final String appId;

    public JobInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
