package kd.sit.sitbp.business.history;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/** Stand-in for the shared social-insurance layer's helper of versioned (history) basedata. */
public class BaseDataHisHelper {
    private static final String CURRENT = "iscurrentversion";

    /** Limits the filter to current versions. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(CURRENT, "=", "1");
    }

    /**
     * Removes the host list's default HR filter (the plain current-version condition) from the list's
     * filters; conditions that others joined onto a current-version filter (an F7's) stay.
     */
    public static void removeDefaultHRQFilter(IFormView view, List<QFilter> filters) {
        String hostDefault = new QFilter(CURRENT, "=", "1").toString();
        filters.removeIf(filter -> filter != null && hostDefault.equals(filter.toString()));
    }
}
