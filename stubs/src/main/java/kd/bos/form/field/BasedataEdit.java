package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** Stand-in host: the editor of a basedata field, with the listeners told before its picker opens. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** The pk of the field's value on that entry row (the header's value for a header field). */
    public Object getPkId(int rowKey) {
        Object value = getView().getModel().getValue(getKey(), rowKey);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
