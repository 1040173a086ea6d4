package kd.bos.service;

import kd.bos.orm.query.QFilter;

/** Stand-in host: basedata sharing by org; INSTANCE is what the data model's getService returns. */
public interface IBaseDataService {
    /** Basedata of the entity that the org may use: its own rows and the shared ones (no org). */
    IBaseDataService INSTANCE = (entity, orgId) -> new QFilter("org", "=", orgId).or(new QFilter("org", "is null", null));

    QFilter getBaseDataFilter(String entity, long orgId);
}
