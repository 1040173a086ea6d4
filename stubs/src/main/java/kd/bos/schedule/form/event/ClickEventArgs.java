package kd.bos.schedule.form.event;

import java.util.EventObject;

/** Stand-in for the scheduler's progress-ball click. */
public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClickEventArgs(Object source) {
        super(source);
    }
}
