package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in host: a progress bar's tick; the listener sets the progress to show. */
public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
