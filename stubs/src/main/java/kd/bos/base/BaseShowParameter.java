package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Stand-in host: opens a bill or basedata form, for a new row or for the row of a pk. */
public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
