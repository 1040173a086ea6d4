/*
 * Serves the insurance-file pages with standards, limits, truncation codes and bases. Payer
 * lookups resolve the welfare place and the standards linked to a payer on a date. A standard
 * version found for that date is then read for per-type limits and truncation codes, matched on
 * the person's standard dimension when the type uses one. Stored bases, other files' overlapping
 * insured bases and the base list views are queried here, and extension events are fired through
 * Extensions. Every date window treats a null bsled as open-ended through validUntil.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Extensions;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.InsuranceItemDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseEntDto;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;

/**
 * 社保档案参保标准及险种基数服务
 *
 * <p>参保标准版本（sitbs_sinsurstdversion）在 bsed..bsled 内有效，limitentry 存各险种的上下限
 * （sysvalue 为 SYSTEM_WELFARE_TYPE_MAP 中的id），truncentry 存各险种、社保项目的舍位方式；
 * 两者的 stddim 非空时按社保人员信息的标准维度匹配，为空时适用于所有人。
 */
public class SinSurFileStdServiceHelper {

    /** 险种系统值：基数上下限字段 -> 系统值id */
    public static final Map<String, Long> SYSTEM_WELFARE_TYPE_MAP;

    /** 险种缴费方属性：基数字段 -> 缴费方属性id（个人、单位） */
    public static final Map<String, Long> FILED_INSURANCE_TYPE_ATTR_MAP;

    static {
        // Insertion order is kept, so iteration runs personal upper, personal lower, company
        // upper, company lower. Both maps are wrapped as unmodifiable, so callers cannot add ids.
        Map<String, Long> systemValues = new LinkedHashMap<>(4);
        systemValues.put("personalupperlimit", 1001L);
        systemValues.put("personallowerlimit", 1002L);
        systemValues.put("companyupperlimit", 1003L);
        systemValues.put("companylowerlimit", 1004L);
        SYSTEM_WELFARE_TYPE_MAP = Collections.unmodifiableMap(systemValues);
        // The two contribution sides; these ids are the ones carried as insurancePropId in
        // InsuranceItemDto.
        Map<String, Long> attrs = new LinkedHashMap<>(2);
        attrs.put("personalcontribution", 1010L);
        attrs.put("companycontribution", 1020L);
        FILED_INSURANCE_TYPE_ATTR_MAP = Collections.unmodifiableMap(attrs);
    }

    private SinSurFileStdServiceHelper() {
    }

    /** 当前社保基数列表（只显示当前版本） */
    public static ListShowParameter getSinSurBaseListForm() {
        ListShowParameter parameter = sinSurBaseList();
        // Only current-version rows are listed; the history list leaves this filter off.
        parameter.getListFilterParameter().setFilter(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        return parameter;
    }

    /** 社保基数历史版本列表（显示全部版本：showhisversion 告知列表不加当前版本过滤） */
    public static ListShowParameter getSinSurBaseHisListForm() {
        ListShowParameter parameter = sinSurBaseList();
        // No filter is set here; the list side reads this flag.
        parameter.setCustomParam("showhisversion", Boolean.TRUE);
        return parameter;
    }

    /**
     * Shared setup for both lists: the base bill shown in the standard list form in a new main
     * tab.
     */
    private static ListShowParameter sinSurBaseList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_sinsurbase");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /** 参保单位的参保地id，无参保单位或未维护时为null */
    public static Long queryPlaceOfWelfareId(long welfarePayerId) {
        DynamicObject payer = new HRBaseServiceHelper("sitbs_welfarepayer").queryOne(welfarePayerId);
        // A missing payer and a payer with no place both give 0, which is then returned as null.
        long placeOfWelfareId = payer == null ? 0L : payer.getLong("placeofwelfare.id");
        return placeOfWelfareId == 0L ? null : placeOfWelfareId;
    }

    /**
     * 参保单位在该日期关联的参保标准（与基数生成器的过滤一致），再按组织过滤
     *
     * @return 参保标准，参保单位在该日期无关联时为null
     */
    public static List<DynamicObject> querySinSurStd(Date bsed, long welfarePayerId, QFilter orgFilter) {
        // Keeps link rows for the payer whose period bsed..bsled contains the date; a link valid
        // from day 1 to day 30 matches day 15 but not day 31.
        QFilter filter = new QFilter("welfarepayer", "=", welfarePayerId);
        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);
        // These flag and status conditions are kept in step with the base generator's filter, so
        // changing only one side makes the two disagree on which standards apply.
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("datastatus", "in", Arrays.asList("1", "2", "0"));
        // A set, so a standard linked by several rows is queried once.
        Set<Long> stdIds = new HashSet<>(16);
        for (DynamicObject ref : new HRBaseServiceHelper("sitbs_coanddimref").query("mulsinsurstd", filter.toArray())) {
            for (DynamicObject std : ref.getDynamicObjectCollection("mulsinsurstd")) {
                stdIds.add(std.getLong("fbasedataid.id"));
            }
        }
        // Returns null rather than an empty list when no link exists, so callers must test for
        // null.
        if (stdIds.isEmpty()) {
            return null;
        }
        // The org filter applies only after the link lookup, so a payer with links but no
        // permitted standards gets an empty list, not null.
        return Arrays.asList(new HRBaseServiceHelper("sitbs_sinsurstd")
                .query("id,number,name,stdentryentity", new QFilter[]{new QFilter("id", "in", stdIds), orgFilter}));
    }

    /** 参保标准在该日期有效的版本，无则为null */
    public static DynamicObject querySinSurStdVersion(Date date, long sinSurStdId) {
        // A null date yields null without querying.
        if (date == null) {
            return null;
        }
        QFilter filter = new QFilter("sinsurstd", "=", sinSurStdId);
        filter.and("bsed", "<=", date);
        filter.and(validUntil(date));
        return new HRBaseServiceHelper("sitbs_sinsurstdversion").queryOne("*", filter.toArray());
    }

    /**
     * 解析参保标准版本中各险种的系统值（基数上下限）
     *
     * @return 险种id -> (系统值id -> 值)，每个险种都有一项，版本或值缺失时为空
     */
    public static Map<Long, Map<Long, String>> parseSinSurStd(List<Long> welfareTypeIds, Map<String, Long> systemValueMap,
            DynamicObject sinSurStdVersion, long personId, Long placeOfWelfareId, Date date) {
        Map<Long, Map<Long, String>> result = new HashMap<>(welfareTypeIds.size());
        // The person's dimension is read only once, and only when a version exists, then reused
        // for every type.
        String personStdDim = null;
        if (sinSurStdVersion != null) {
            personStdDim = stdDimOf(querySinSurPersonVersion(date, personId, placeOfWelfareId));
        }
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, String> values = new HashMap<>(systemValueMap.size());
            result.put(welfareTypeId, values);
            // Types still get an empty map when there is no version, so the result has a key for
            // every requested type.
            if (sinSurStdVersion == null) {
                continue;
            }
            // Types without dimension rows match only rows with no dimension (""). Dimension types
            // match the person's value, and a person without one (null) matches nothing.
            String stdDim = isStdDim(sinSurStdVersion, welfareTypeId) ? personStdDim : "";
            for (DynamicObject row : sinSurStdVersion.getDynamicObjectCollection("limitentry")) {
                long systemValueId = row.getLong("sysvalue");
                // Keeps only the system values asked for; if several rows match the same value id,
                // the last one wins.
                if (matches(row, welfareTypeId, stdDim) && systemValueMap.containsValue(systemValueId)) {
                    values.put(systemValueId, row.getString("value"));
                }
            }
        }
        return result;
    }

    /**
     * 险种的缴费方属性设置：险种id -> (缴费方属性id -> 是否启用)，未设置的为false
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(List<Long> welfareTypeIds, Collection<Long> insurancePropIds) {
        // Every requested type and property starts at false, so lookups for requested pairs never
        // return null.
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(welfareTypeIds.size());
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, Boolean> attrs = new HashMap<>(insurancePropIds.size());
            for (Long insurancePropId : insurancePropIds) {
                attrs.put(insurancePropId, Boolean.FALSE);
            }
            result.put(welfareTypeId, attrs);
        }
        QFilter filter = new QFilter("welfaretype", "in", welfareTypeIds);
        filter.and("insuranceprop", "in", insurancePropIds);
        for (DynamicObject setting : new HRBaseServiceHelper("sitbs_welfaretypeattr").query("welfaretype,insuranceprop", filter.toArray())) {
            // The query is limited to the requested types, so get finds a map built above.
            result.get(setting.getLong("welfaretype.id")).put(setting.getLong("insuranceprop.id"), Boolean.TRUE);
        }
        return result;
    }

    /**
     * 同一人员的其他档案中，与 bsed..bsled（bsled为空表示不限）重叠期间内已参保该险种的档案
     *
     * @return 该其他档案，无则为null
     */
    public static DynamicObject welfareTypeInsuredFile(long sinSurFileId, long personIndexId, long welfareTypeId,
            Date bsed, Date bsled) {
        // Searches only the person's other files, because the current file is excluded.
        QFilter filter = new QFilter("sinsurfile.personindexid", "=", personIndexId);
        filter.and("sinsurfile", "!=", sinSurFileId);
        filter.and("welfaretype", "=", welfareTypeId);
        filter.and("insured", "=", Boolean.TRUE);
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        // This is an overlap test: the other row's bsed must be on or before this bsled, and its
        // bsled on or after this bsed or open. Against 10..20, a row 15..open overlaps and 21..30
        // does not. A null bound drops its side of the test.
        if (bsled != null) {
            filter.and("bsed", "<=", bsled);
        }
        if (bsed != null) {
            filter.and(validUntil(bsed));
        }
        // Only one matching base is used, and it is the file of that base that is returned.
        DynamicObject base = new HRBaseServiceHelper("hcsi_sinsurbase").queryOne("sinsurfile", filter.toArray());
        return base == null ? null : base.getDynamicObject("sinsurfile");
    }

    /** 社保人员在该参保地、该日期有效的社保人员信息版本，无则为null */
    public static DynamicObject querySinSurPersonVersion(Date date, long personId, Long placeOfWelfareId) {
        if (date == null) {
            return null;
        }
        QFilter filter = new QFilter("person", "=", personId);
        // A null place becomes 0, so the person is matched only against versions whose place id is
        // 0.
        filter.and("placeofwelfare", "=", placeOfWelfareId == null ? 0L : placeOfWelfareId);
        filter.and("bsed", "<=", date);
        filter.and(validUntil(date));
        return new HRBaseServiceHelper("hcsi_sinsurperson").queryOne("*", filter.toArray());
    }

    /** 参保标准版本是否为该险种、社保项目设置了舍位方式 */
    public static boolean isContainsTruncation(DynamicObject sinSurStdVersion, long welfareTypeId, long insuranceItemId) {
        // Stops at the first row for this type and item that carries a non-empty truncation code.
        for (DynamicObject row : sinSurStdVersion.getDynamicObjectCollection("truncentry")) {
            if (row.getLong("welfaretype.id") == welfareTypeId && row.getLong("insuranceitem.id") == insuranceItemId
                    && !isEmpty(row.getString("truncation"))) {
                return true;
            }
        }
        return false;
    }

    /** 该险种在参保标准版本中是否启用了标准维度（有按维度值区分的行） */
    public static boolean isStdDim(DynamicObject sinSurStdVersion, long welfareTypeId) {
        // Copied into a new list so that adding the truncation rows does not modify the version's
        // limit entry.
        List<DynamicObject> rows = new ArrayList<>(sinSurStdVersion.getDynamicObjectCollection("limitentry"));
        rows.addAll(sinSurStdVersion.getDynamicObjectCollection("truncentry"));
        for (DynamicObject row : rows) {
            // A single row with a dimension for the type switches the whole type to dimension
            // matching in parseSinSurStd and getTruncationCode.
            if (row.getLong("welfaretype.id") == welfareTypeId && !isEmpty(row.getString("stddim"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 参保标准版本中该险种、社保项目的舍位方式编码；启用标准维度时取与社保人员维度值匹配的行
     *
     * @return 唯一匹配行的编码，无或不唯一时为null
     */
    public static String getTruncationCode(DynamicObject sinSurPersonVersion, DynamicObject sinSurStdVersion,
            boolean stdDim, long welfareTypeId, long insuranceItemId) {
        // With dimensions on, a person without a dimension gives null, which matches no row; with
        // them off, "" selects the rows that have no dimension.
        String dim = stdDim ? stdDimOf(sinSurPersonVersion) : "";
        String code = null;
        int count = 0;
        for (DynamicObject row : sinSurStdVersion.getDynamicObjectCollection("truncentry")) {
            if (matches(row, welfareTypeId, dim) && row.getLong("insuranceitem.id") == insuranceItemId) {
                code = row.getString("truncation");
                count++;
            }
        }
        // Two matching rows with codes A and B return null, and so do zero rows; only exactly one
        // row yields its code.
        return count == 1 ? code : null;
    }

    /** 不限期的失效日期 2999-12-31 */
    public static Date generateBsledDate() {
        // Built at midnight in the JVM default time zone, so the instant differs between zones.
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }

    /**
     * 扩展替换后该险种、缴费方属性的基数值
     *
     * @return 基数值，未参保、属性未启用或扩展未给值时为null
     */
    public static String parseSinSurFileBaseEntEvent(Map<Long, SinSurFileBaseEntDto> sinSurFileBaseEntDtos, long welfareTypeId,
            boolean insured, Long insurancePropId, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap) {
        Map<Long, Boolean> attrs = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        // A null map, an uninsured type or a property not switched on each return null before the
        // DTOs are searched.
        if (!insured || sinSurFileBaseEntDtos == null || attrs == null || !Boolean.TRUE.equals(attrs.get(insurancePropId))) {
            return null;
        }
        SinSurFileBaseEntDto dto = sinSurFileBaseEntDtos.get(welfareTypeId);
        if (dto == null || dto.getInsuranceItemDtos() == null) {
            return null;
        }
        // The first item with the property id wins; a null value set by an extension comes back as
        // null.
        for (InsuranceItemDto item : dto.getInsuranceItemDtos()) {
            if (insurancePropId.equals(item.getInsurancePropId())) {
                return item.getInsurancePropValue();
            }
        }
        return null;
    }

    /** 调用已注册的基数替换扩展；无扩展时保持页面构造的值 */
    public static void replaceSinSurBaseNumValue(SinSurFileBaseReplaceNumValueEvent event) {
        // Listeners registered under the event class name receive this same event object, so their
        // changes are visible to the caller afterwards.
        Extensions.fire(SinSurFileBaseReplaceNumValueEvent.class.getName(), event);
    }

    /** 调用已注册的分录字段扩展；无扩展时保持页面构造的值 */
    public static void tableValueSetterAddAttribute(SinSurFileBaseAddPageAttributeEvent event) {
        // Same dispatch as the replace event: listeners keyed by this event's class name get the
        // event object and write through its setter.
        Extensions.fire(SinSurFileBaseAddPageAttributeEvent.class.getName(), event);
    }

    /** 生效期间 bsed..bsled 包含该日期的档案参保标准版本，无则取其后最早生效的版本（已按生效日期排序），都无则为null */
    public static DynamicObject getSourceVersion(Date bsed, List<DynamicObject> sinSurFileStds) {
        // With versions 1..10 and 20..open sorted ascending, date 15 lies in neither, so the
        // 20..open version is kept as the next one and returned; date 25 falls inside it and it is
        // returned at once.
        DynamicObject nextFileStd = null;
        for (DynamicObject fileStd : sinSurFileStds) {
            Date bsled = fileStd.getDate("bsled");
            // Containment includes both ends, and a null bsled is open-ended.
            if (!bsed.before(fileStd.getDate("bsed")) && (bsled == null || !bsed.after(bsled))) {
                return fileStd;
            }
            // Only the first later version is kept, and it is the earliest one because the list is
            // sorted ascending.
            if (nextFileStd == null && bsed.before(fileStd.getDate("bsed"))) {
                nextFileStd = fileStd;
            }
        }
        return nextFileStd;
    }

    /** 档案在该参保标准下当前版本的社保基数 */
    public static DynamicObject[] querySinSurFileStdBase(long sinSurFileId, long sinSurStdId) {
        // Current-version bases for the file under that standard; an empty array when there are
        // none.
        QFilter filter = new QFilter("sinsurfile", "=", sinSurFileId);
        filter.and("sinsurstd", "=", sinSurStdId);
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        return new HRBaseServiceHelper("hcsi_sinsurbase").query("*", filter.toArray());
    }

    /** bsled 为空（不限）或不早于该日期 */
    static QFilter validUntil(Date date) {
        // Package-private so SinSurFileStdImportServiceHelper shares the same open-ended rule. It
        // is built as its own filter and passed to and, so the or covers only the bsled
        // conditions.
        return new QFilter("bsled", ">=", date).or(new QFilter("bsled", "is null", null));
    }

    /** 行属于该险种且维度值相符（dim 为空串表示取无维度的行，null 表示无可匹配的维度值） */
    private static boolean matches(DynamicObject row, long welfareTypeId, String dim) {
        String rowDim = row.getString("stddim");
        // dim "" matches rows with a null or empty stddim, dim "A" matches only rows with "A", and
        // a null dim matches nothing.
        return row.getLong("welfaretype.id") == welfareTypeId && dim != null && dim.equals(rowDim == null ? "" : rowDim);
    }

    private static String stdDimOf(DynamicObject sinSurPersonVersion) {
        // Empty and missing dimensions both become null, so a person without a dimension matches
        // no dimension row.
        String dim = sinSurPersonVersion == null ? null : sinSurPersonVersion.getString("stddim");
        return isEmpty(dim) ? null : dim;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
