package kd.hr.hbp.business.servicehelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the HR layer's data service of one entity: queries, loads and saves through the store.
 * Rows come back as copies holding the fields the caller lists.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Copies of the rows that pass the filters, with the fields listed ("*" all; "x.y" keeps reference x) and the id. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters);
        Set<String> kept = new HashSet<>();
        kept.add("id");
        for (String field : fields.split(",")) {
            kept.add(field.trim().split("\\.")[0]);
        }
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i).copy();
            if (!kept.contains("*")) {
                result[i].getValues().keySet().retainAll(kept);
            }
        }
        return result;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("*", filters);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("*", new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : query(fields, filters)) {
            rows.add(row);
        }
        return rows;
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("*", new QFilter[] {filter});
    }

    /** An empty row of this entity. */
    public DynamicObject newDynamicObject() {
        return Store.get().newRow(entityName);
    }

    /** Inserts the row, or replaces the stored row of its id. */
    public void save(DynamicObject row) {
        Store.get().save(entityName, row);
    }
}
