package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: the database, one in-memory table per entity. Rows are data entities of the
 * entity's type from the metadata; host tables the metadata does not declare (grants, logs, tasks)
 * hold their values as given. A JSON data file ({entity: [row, ...]}) loads rows.
 */
@SuppressWarnings("unchecked")
public final class Store {
    private static final Store INSTANCE = new Store();
    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    public DynamicObject newRow(String entity) {
        return new DynamicObject(Metadata.get().type(entity));
    }

    /** The stored row (not a copy), or null. */
    public synchronized DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        return table(entity).get(Long.valueOf(id.toString()));
    }

    /** Inserts or replaces the row by its id, giving it one when it has none; returns the id. */
    public synchronized long save(String entity, DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = nextId();
            row.set("id", id);
        }
        table(entity).put(id, row);
        return id;
    }

    public synchronized void delete(String entity, Object id) {
        table(entity).remove(Long.valueOf(id.toString()));
    }

    /** The stored rows that pass all filters, in insertion order. */
    public synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matches(row, filters)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Loads a JSON data file: {entity: [row, ...]}. */
    public void load(InputStream in) throws IOException {
        Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(in, Map.class);
        for (Map.Entry<String, List<Map<String, Object>>> table : data.entrySet()) {
            for (Map<String, Object> values : table.getValue()) {
                save(table.getKey(), row(table.getKey(), values));
            }
        }
    }

    /** A row of that entity from plain values (entries as lists of maps, multi-select as id lists). */
    public DynamicObject row(String entity, Map<String, Object> values) {
        return fill(new DynamicObject(Metadata.get().type(entity)), values);
    }

    private DynamicObject fill(DynamicObject row, Map<String, Object> values) {
        DynamicObjectType type = row.getDataEntityType();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property != null && property.isCollection() && value.getValue() instanceof List) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(value.getKey());
                for (Object item : (List<Object>) value.getValue()) {
                    DynamicObject sub = rows.addNew();
                    if (item instanceof Map) {
                        fill(sub, (Map<String, Object>) item);
                    } else {
                        sub.set("fbasedataid", item);
                    }
                }
            } else {
                row.set(value.getKey(), value.getValue());
            }
        }
        return row;
    }
}
