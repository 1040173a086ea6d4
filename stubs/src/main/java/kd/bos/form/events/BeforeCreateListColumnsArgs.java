package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in host: a list is about to build its columns. */
public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
