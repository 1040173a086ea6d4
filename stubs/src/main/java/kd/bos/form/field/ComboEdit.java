package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Stand-in host: the editor of a combo field, with the items it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
