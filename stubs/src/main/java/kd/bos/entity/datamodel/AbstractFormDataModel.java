package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in host: a form's data model. setValue (header, or an entry row) fires propertyChanged on the
 * form's plug-ins with the old and new value, unless inside beginInit/endInit or the value is
 * unchanged; a change made outside init counts as a user's change (getDataChanged, getChangeDesc).
 */
public class AbstractFormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private final List<IFormPlugin> plugins;
    private final Object[] services;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;

    public AbstractFormDataModel(DynamicObjectType type, List<IFormPlugin> plugins, Object... services) {
        this.type = type;
        this.plugins = plugins;
        this.services = services;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The entry whose rows hold that field, or null for a header field. */
    public DynamicProperty entryOf(String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty entry = (DynamicProperty) property;
            if ("entry".equals(entry.getType()) && entry.getItemType().getProperty(key) != null) {
                return entry;
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int row) {
        DynamicProperty entry = entryOf(key);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry.getName()).get(row);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        Object oldValue = holder.get(key);
        holder.set(key, value);
        Object newValue = holder.get(key);
        if (Objects.equals(plain(oldValue), plain(newValue))) {
            return;
        }
        if (isInit()) {
            return;
        }
        dataEntity.getChangedProperties().add(key);
        IDataEntityProperty property = holder.getDataEntityType().getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
            new ChangeData[] {new ChangeData(holder, row, oldValue, newValue)});
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Creates the setter's rows at the end of the entry, values converted by each field's type. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int row = 0; row < setter.getCount(); row++) {
            DynamicObject entryRow = rows.addNew();
            for (String field : setter.getFields()) {
                entryRow.set(field, setter.get(field, row));
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isInit() {
        return initDepth > 0;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged || !dataEntity.getChangedProperties().isEmpty();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            dataEntity.getChangedProperties().clear();
        }
    }

    /** The captions of the fields a user changed, joined by "、". */
    @Override
    public String getChangeDesc() {
        List<String> captions = new ArrayList<>();
        for (String key : dataEntity.getChangedProperties()) {
            DynamicProperty entry = entryOf(key);
            DynamicObjectType holder = entry == null ? type : entry.getItemType();
            IDataEntityProperty property = holder.getProperty(key);
            captions.add(property == null ? key : property.getDisplayName().getLocaleValue());
        }
        return String.join("、", captions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        for (Object service : services) {
            if (serviceType.isInstance(service)) {
                return (T) service;
            }
        }
        throw new IllegalArgumentException("no service " + serviceType.getName());
    }
}
