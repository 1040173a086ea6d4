package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

/**
 * Stand-in host: a data entity. Values are held by property name and converted by the property's
 * type; a dotted path walks references ("sinsurfile.person.id"), and "x_id" is the id of reference x.
 * A reference set by id is loaded from the store when it is read.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final transient Set<String> changedProperties = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The fields a user has changed on this entity since it was loaded or marked unchanged. */
    public Set<String> getChangedProperties() {
        return changedProperties;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Object get(String path) {
        if (values.containsKey(path) && !(values.get(path) instanceof Ref)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = get(path.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(path.substring(dot + 1));
            }
            return null;
        }
        DynamicProperty property = type == null ? null : type.getProperty(path);
        if (property == null && path.endsWith("_id")) {
            Object ref = get(path.substring(0, path.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref == null && type != null && type.getProperty(path.substring(0, path.length() - 3)) != null ? 0L : null;
        }
        Object value = values.get(path);
        if (value instanceof Ref) {
            Ref ref = (Ref) value;
            DynamicObject loaded = Store.get().find(ref.entity, ref.id);
            values.put(path, loaded);
            return loaded;
        }
        if (value == null && property != null && property.isCollection()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
            values.put(path, rows);
            return rows;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null && property.isCollection() && !(value instanceof DynamicObjectCollection)) {
            // multi-select basedata set from ids (or objects): one row a pick
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
            for (Object item : value == null ? new Object[0]
                : value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value) {
                rows.addNew().set("fbasedataid", item);
            }
            value = rows;
        }
        values.put(name, property == null ? value : convert(property, value));
    }

    /** Converts a value to the property's type; a basedata id becomes a reference loaded when read. */
    public static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getType()) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof String && ((String) value).isEmpty()) {
                    return null;
                }
                long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
                return id == 0L ? null : new Ref(property.getRefEntity(), id);
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
            case "date":
                return toDate(value);
            case "boolean":
                return toBoolean(value);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "text":
            case "combo":
                return value instanceof String ? value : String.valueOf(value);
            default:
                return value;
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
            : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public Date getDate(String path) {
        return toDate(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /** A copy whose entries and multi-select rows are copied too; references are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add(row.copy());
                }
                value = copied;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }

    /** A reference known by id only, until it is read. */
    static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final String entity;
        final long id;

        Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }

        @Override
        public String toString() {
            return entity + "#" + id;
        }
    }
}
