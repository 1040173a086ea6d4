package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the HR layer's data-entity helpers. */
public class HRDynamicObjectUtils {
    /** The entity's fields as plain values: a reference becomes its id, rows become lists of maps. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (object == null) {
            return map;
        }
        Set<String> names = new LinkedHashSet<>();
        if (object.getDataEntityType() != null) {
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                names.add(property.getName());
            }
        }
        names.addAll(object.getValues().keySet());
        for (String name : names) {
            map.put(name, plain(object.getValues().containsKey(name) ? object.get(name) : null));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(convertDynamicObjectToMap(row));
            }
            return rows;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
