/*
 * Reads every metadata file listed in metadata/index.json once per process and deep-merges them,
 * in listed order, into one root map: where both sides hold a map under a key, the later map
 * merges in key by key, and any other value replaces the earlier one. Lookups read the "forms"
 * section and fall back to empty maps or lists, while field gives null when no key matches. type
 * builds and caches one DynamicObjectType per entity, with a long "id" property first and nested
 * row types for entry and mulbasedata fields.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in host: reads the module's metadata: the classpath resource metadata/index.json lists the
 * files under metadata/, merged in that order. They hold forms (and entities) with their type,
 * plug-ins, list plug-ins, fields, controls, list controls and the keys hidden when the form opens,
 * the must-input keys a save requires, the operation plug-ins;
 * background tasks; related pages.
 */
@SuppressWarnings("unchecked")
public final class Metadata {
    public static final String RESOURCE = "/metadata/";
    private static Metadata instance;
    private final Map<String, Object> root;
    private final Map<String, DynamicObjectType> types = new LinkedHashMap<>();

    private Metadata(Map<String, Object> root) {
        this.root = root;
    }

    public static synchronized Metadata get() {
        if (instance == null) {
            Map<String, Object> root = new LinkedHashMap<>();
            for (Object file : read("index.json", List.class)) {
                merge(root, read(file.toString(), Map.class));
            }
            instance = new Metadata(root);
        }
        return instance;
    }

    private static <T> T read(String file, Class<T> type) {
        try (InputStream in = Metadata.class.getResourceAsStream(RESOURCE + file)) {
            if (in == null) {
                throw new IllegalStateException("metadata not found: " + RESOURCE + file);
            }
            return new ObjectMapper().readValue(in, type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object old = into.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The form (or entity) of that id; an unknown id is an empty form. */
    public Map<String, Object> form(String formId) {
        Map<String, Object> forms = section("forms");
        Map<String, Object> form = (Map<String, Object>) forms.get(formId);
        return form == null ? Collections.<String, Object>emptyMap() : form;
    }

    public Map<String, Object> section(String name) {
        Map<String, Object> section = (Map<String, Object>) root.get(name);
        return section == null ? Collections.<String, Object>emptyMap() : section;
    }

    public List<String> strings(String formId, String key) {
        List<String> list = (List<String>) form(formId).get(key);
        return list == null ? Collections.<String>emptyList() : list;
    }

    public Map<String, Object> controls(String formId) {
        Map<String, Object> controls = (Map<String, Object>) form(formId).get("controls");
        return controls == null ? Collections.<String, Object>emptyMap() : controls;
    }

    /** The field of that key on the form or in one of its entries. */
    public Map<String, Object> field(String formId, String key) {
        return findField((Map<String, Object>) form(formId).get("fields"), key);
    }

    private Map<String, Object> findField(Map<String, Object> fields, String key) {
        if (fields == null) {
            return null;
        }
        if (fields.containsKey(key)) {
            return (Map<String, Object>) fields.get(key);
        }
        for (Object field : fields.values()) {
            Map<String, Object> found = findField((Map<String, Object>) ((Map<String, Object>) field).get("fields"), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public synchronized DynamicObjectType type(String entity) {
        DynamicObjectType type = types.get(entity);
        if (type == null) {
            type = build(entity, (Map<String, Object>) form(entity).get("fields"));
            types.put(entity, type);
        }
        return type;
    }

    private DynamicObjectType build(String name, Map<String, Object> fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.getProperties().add(new DynamicProperty("id", "long", null, "ID"));
        if (fields == null) {
            return type;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Map<String, Object> field = (Map<String, Object>) entry.getValue();
            String fieldType = field.get("type") == null ? "text" : field.get("type").toString();
            DynamicProperty property = new DynamicProperty(entry.getKey(), fieldType, (String) field.get("entity"),
                (String) field.get("caption"));
            if ("entry".equals(fieldType)) {
                property.setItemType(build(entry.getKey(), (Map<String, Object>) field.get("fields")));
            } else if ("mulbasedata".equals(fieldType)) {
                DynamicObjectType rowType = new DynamicObjectType(name + "." + entry.getKey());
                rowType.getProperties().add(new DynamicProperty("id", "long", null, "ID"));
                rowType.getProperties().add(new DynamicProperty("fbasedataid", "basedata", property.getRefEntity(), null));
                property.setItemType(rowType);
            }
            type.getProperties().add(property);
        }
        return type;
    }
}
