package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/**
 * Stand-in host: a progress bar. Once started, each tick (the client's poll, here {@link #tick()})
 * asks the listeners for the progress to show, until the bar is stopped (a stopped bar keeps the
 * percent it was given).
 */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** One poll of a started bar: the listeners set the progress, which the bar then shows. */
    public void tick() {
        if (!started) {
            return;
        }
        for (ProgresssListener listener : listeners) {
            ProgressEvent event = new ProgressEvent(this);
            listener.onProgress(event);
            if (started) {
                percent = event.getProgress();
            }
        }
    }
}
