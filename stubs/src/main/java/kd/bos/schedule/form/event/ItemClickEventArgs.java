package kd.bos.schedule.form.event;

import java.util.EventObject;

/** Stand-in for the scheduler's progress-ball menu click. */
public class ItemClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ItemClickEventArgs(Object source) {
        super(source);
    }
}
