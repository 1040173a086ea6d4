package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in host: a property of an entity type, with the display name its metadata gives. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();
}
