/*
 * Looks up an insurance file's stored bases, its standard assignments and the insurance items for
 * each type. Both base queries share one filter on file, insurance type and current version, and
 * the dated lookup adds the validity window from SinSurFileStdServiceHelper. Standard assignments
 * come back sorted by effective date, which getSourceVersion relies on.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保档案基数查询服务（档案的参保标准版本、险种基数、社保项目）
 */
public class SinSurFileStdImportServiceHelper {

    private SinSurFileStdImportServiceHelper() {
    }

    /** 档案该险种在该日期有效的当前版本基数，无则为null */
    public static DynamicObject querySinSurFileBases(Date date, long welfareTypeId, DynamicObject sinSurFile) {
        QFilter filter = fileBaseFilter(welfareTypeId, sinSurFile);
        // Together with validUntil, this keeps bases whose period bsed..bsled contains the date,
        // with a null bsled counting as open-ended; a base effective on day 10 with no end matches
        // day 20 but not day 5.
        filter.and("bsed", "<=", date);
        filter.and(SinSurFileStdServiceHelper.validUntil(date));
        return new HRBaseServiceHelper("hcsi_sinsurbase").queryOne("*", filter.toArray());
    }

    /** 档案该险种当前版本的基数，有多条时取生效日期最晚的，无则为null */
    public static DynamicObject querySinSurFileBase(long welfareTypeId, DynamicObject sinSurFile) {
        DynamicObject[] bases = new HRBaseServiceHelper("hcsi_sinsurbase").query("*", fileBaseFilter(welfareTypeId, sinSurFile).toArray());
        // With several current rows the latest bsed wins; an empty result gives null.
        return Arrays.stream(bases).max(Comparator.comparing(base -> base.getDate("bsed"))).orElse(null);
    }

    /** 档案的参保标准版本，按生效日期排序 */
    public static List<DynamicObject> querySinSurFileStds(DynamicObject sinSurFile) {
        List<DynamicObject> fileStds = new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("hcsi_sinsurfilestd")
                .query("sinsurstd,bsed,bsled", new QFilter[]{new QFilter("sinsurfile", "=", sinSurFile.getLong("id"))})));
        // Sorted ascending by bsed so callers can walk the versions in time order;
        // getSourceVersion takes the first later version as the earliest.
        fileStds.sort(Comparator.comparing(fileStd -> fileStd.getDate("bsed")));
        return fileStds;
    }

    /** 各险种的社保项目：险种id -> (缴费方属性id -> 社保项目) */
    public static Map<Long, Map<Long, DynamicObject>> queryInsuranceItem(List<Long> welfareTypeIds) {
        // Types with no insurance item get no key at all, so callers must handle a missing entry.
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(welfareTypeIds.size());
        QFilter filter = new QFilter("welfaretype", "in", welfareTypeIds);
        for (DynamicObject item : new HRBaseServiceHelper("sitbs_insuranceitem").query("welfaretype,insuranceprop", filter.toArray())) {
            // Grouped by type, then keyed by contribution property; a second item with the same
            // type and property replaces the earlier one.
            result.computeIfAbsent(item.getLong("welfaretype.id"), key -> new HashMap<>(2)).put(item.getLong("insuranceprop.id"), item);
        }
        return result;
    }

    /**
     * Shared by both base lookups; it builds a new filter on every call because
     * querySinSurFileBases appends more conditions to it.
     */
    private static QFilter fileBaseFilter(long welfareTypeId, DynamicObject sinSurFile) {
        QFilter filter = new QFilter("sinsurfile", "=", sinSurFile.getLong("id"));
        filter.and("welfaretype", "=", welfareTypeId);
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        return filter;
    }
}
