package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in host: an item of a combo: caption and value. */
public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
