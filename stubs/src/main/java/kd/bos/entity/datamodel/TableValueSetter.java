package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in host: entry rows to create in one batch: the fields, then a row of values each. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    /** Sets a field of a row, adding the field when it is new. */
    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        List<Object> values = rows.get(row);
        int index = fields.indexOf(field);
        while (values.size() <= index) {
            values.add(null);
        }
        values.set(index, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object get(String field, int row) {
        int index = fields.indexOf(field);
        List<Object> values = rows.get(row);
        return index < 0 || index >= values.size() ? null : values.get(index);
    }
}
