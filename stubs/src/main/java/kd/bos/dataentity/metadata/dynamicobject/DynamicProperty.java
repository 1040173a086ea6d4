package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in host: a field of an entity as the module's metadata declares it. Types: text, combo, int,
 * long, decimal, date, boolean, basedata (refEntity), mulbasedata (refEntity, rows with fbasedataid),
 * entry (rows of itemType).
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final LocaleString displayName;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String refEntity, String caption) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulbasedata".equals(type);
    }
}
