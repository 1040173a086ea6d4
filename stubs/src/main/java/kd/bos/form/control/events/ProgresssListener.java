package kd.bos.form.control.events;

/** Stand-in host: listens to a progress bar's ticks. */
public interface ProgresssListener {
    void onProgress(ProgressEvent progressEvent);
}
