package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the HR layer's data service of one entity: queries and loads through the store.
 * Rows come back as copies; the field list names what the caller reads (every field is copied).
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i).copy();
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
}
