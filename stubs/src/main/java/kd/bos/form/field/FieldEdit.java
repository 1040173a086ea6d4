package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in host: the editor of a field; the view keeps whether input is required. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
