package kd.sit.sitcs.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.sit.sitbp.business.basecal.BaseCalHelper;

/**
 * Stand-in for the social-insurance calculation service. For each file, the payer's base-calculation
 * rule valid on the base date gives the base (the amount of the rule version), clamped between the
 * standard version's lower and upper limits (limit ids 1001..1004 of sitbs_sinsurstdversion), for each
 * insurance type of the standard (the chosen one for calculation type "0", else the file's current one;
 * only the types asked for, when any are) and each payer side the type has (sitbs_welfaretypeattr).
 * Each file gets a detail row (calstatus "1" success, "2" fail) and counts in the record's success/fail,
 * which gets its end time once all are done. With isSync it returns
 * {data: {typeId: {1010L: personal, 1020L: company}}, bsed, calType, errMsg}; without, it saves the
 * bases (hcsi_sinsurbase).
 */
public class SocInsuranceCalService {
    private static final Object RECORD_LOCK = new Object();

    @SuppressWarnings("unchecked")
    public Object baseCalService(Map<String, Object> params) {
        DynamicObject record = BaseCalHelper.queryRecord((Long) params.get("baseCalRecordId"));
        Date bsed = record.getDate("bsed");
        long payerId = ((Number) params.get("welfarepayerId")).longValue();
        List<Long> typeIds = (List<Long>) params.get("sinsurtypeIds");
        Long ruleVersionId = BaseCalHelper.getWelfarepayerRulevRelByBsed(Collections.singletonList(payerId), bsed).get(payerId);
        BigDecimal amount = ruleVersionId == null ? null : Store.get().find("sitbs_basecalrulev", ruleVersionId).getBigDecimal("amount");
        Map<String, Object> result = new HashMap<>(8);
        result.put("bsed", bsed);
        result.put("calType", record.getString("caltype"));
        boolean sync = Boolean.TRUE.equals(params.get("isSync"));
        for (Long fileId : (List<Long>) params.get("fileIds")) {
            DynamicObject file = Store.get().find("hcsi_sinsurfile", fileId);
            // the chosen standard for a new or changed standard ("0"), else the file's current one
            long stdId = params.get("sinsurstdId") == null || !"0".equals(record.getString("caltype")) ? 0L
                : ((Number) params.get("sinsurstdId")).longValue();
            String error = null;
            Map<Long, Map<Long, BigDecimal>> bases = null;
            if (amount == null) {
                error = "在基数生效日期时点无可用的基数计算规则。";
            } else if ((stdId = stdId != 0L ? stdId : currentStd(fileId)) == 0L) {
                error = "档案无可用的参保标准。";
            } else {
                bases = bases(file, stdId, bsed, typeIds, amount);
                error = bases == null ? "参保标准在基数生效日期无可用版本。" : null;
            }
            if (!sync && bases != null) {
                save(file, stdId, bsed, bases);
            }
            count(record.getLong("id"), fileId, error == null);
            if (sync) {
                result.put("data", bases);
                result.put("errMsg", error);
                return result;
            }
        }
        return result;
    }

    private static long currentStd(long fileId) {
        List<DynamicObject> stds = Store.get().query("hcsi_sinsurfilestd", new QFilter("sinsurfile", "=", fileId),
            new QFilter("iscurrentversion", "=", Boolean.TRUE));
        return stds.isEmpty() ? 0L : stds.get(0).getLong("sinsurstd.id");
    }

    /** Type id -> (1010 personal, 1020 company) base, or null when the standard has no version on bsed. */
    private static Map<Long, Map<Long, BigDecimal>> bases(DynamicObject file, long stdId, Date bsed, List<Long> typeIds,
        BigDecimal amount) {
        List<DynamicObject> versions = Store.get().query("sitbs_sinsurstdversion", new QFilter("sinsurstd", "=", stdId),
            new QFilter("bsed", "<=", bsed), new QFilter("bsled", ">=", bsed).or("bsled", "is null", null));
        if (versions.isEmpty()) {
            return null;
        }
        List<DynamicObject> persons = Store.get().query("hcsi_sinsurperson", new QFilter("person", "=", file.getLong("person.id")),
            new QFilter("bsed", "<=", bsed), new QFilter("bsled", ">=", bsed).or("bsled", "is null", null));
        String stdDim = persons.isEmpty() ? null : persons.get(0).getString("stddim");
        Map<Long, Map<Long, BigDecimal>> bases = new HashMap<>(16);
        for (DynamicObject stdEntry : Store.get().find("sitbs_sinsurstd", stdId).getDynamicObjectCollection("stdentryentity")) {
            long typeId = stdEntry.getLong("insurtype.id");
            if (typeIds != null && !typeIds.isEmpty() && !typeIds.contains(typeId)) {
                continue;
            }
            Map<Long, BigDecimal> limits = new HashMap<>(8);
            for (DynamicObject limit : versions.get(0).getDynamicObjectCollection("limitentry")) {
                String rowDim = limit.getString("stddim");
                if (limit.getLong("welfaretype.id") == typeId && (rowDim == null || rowDim.isEmpty() || rowDim.equals(stdDim))) {
                    limits.put(limit.getLong("sysvalue"), limit.getBigDecimal("value"));
                }
            }
            // a base for each payer side the type has (sitbs_welfaretypeattr)
            Map<Long, BigDecimal> base = new HashMap<>(4);
            for (DynamicObject attr : Store.get().query("sitbs_welfaretypeattr", new QFilter("welfaretype", "=", typeId))) {
                long prop = attr.getLong("insuranceprop.id");
                base.put(prop, prop == 1010L ? clamp(amount, limits.get(1002L), limits.get(1001L))
                    : clamp(amount, limits.get(1004L), limits.get(1003L)));
            }
            bases.put(typeId, base);
        }
        return bases;
    }

    private static BigDecimal clamp(BigDecimal amount, BigDecimal lower, BigDecimal upper) {
        BigDecimal value = lower != null && amount.compareTo(lower) < 0 ? lower : amount;
        return upper != null && value.compareTo(upper) > 0 ? upper : value;
    }

    /** The new bases become the file's current ones for their types; the earlier ones end the day before. */
    private static void save(DynamicObject file, long stdId, Date bsed, Map<Long, Map<Long, BigDecimal>> bases) {
        for (Map.Entry<Long, Map<Long, BigDecimal>> type : bases.entrySet()) {
            for (DynamicObject old : Store.get().query("hcsi_sinsurbase", new QFilter("sinsurfile", "=", file.getLong("id")),
                new QFilter("welfaretype", "=", type.getKey()), new QFilter("iscurrentversion", "=", Boolean.TRUE))) {
                old.set("iscurrentversion", Boolean.FALSE);
                old.set("bsled", new Date(bsed.getTime() - 24L * 3600 * 1000));
            }
            DynamicObject base = Store.get().newRow("hcsi_sinsurbase");
            base.set("sinsurfile", file.getLong("id"));
            base.set("sinsurstd", stdId);
            base.set("welfaretype", type.getKey());
            base.set("bsed", bsed);
            base.set("insured", Boolean.TRUE);
            base.set("iscurrentversion", Boolean.TRUE);
            for (Map.Entry<Long, BigDecimal> value : type.getValue().entrySet()) {
                DynamicObject row = base.getDynamicObjectCollection("entryentity").addNew();
                row.set("insuranceprop", value.getKey());
                row.set("numvalue", value.getValue());
            }
            Store.get().save("hcsi_sinsurbase", base);
        }
    }

    private static void count(long recordId, long fileId, boolean success) {
        DynamicObject detail = Store.get().newRow("hcsi_basecaldetail");
        detail.set("record", recordId);
        detail.set("sinsurfile", fileId);
        detail.set("calstatus", success ? "1" : "2");
        Store.get().save("hcsi_basecaldetail", detail);
        synchronized (RECORD_LOCK) {
            DynamicObject record = Store.get().find("hcsi_basecalrecord", recordId);
            record.set(success ? "success" : "fail", record.getInt(success ? "success" : "fail") + 1);
            if (record.getInt("success") + record.getInt("fail") >= record.getInt("total")) {
                record.set("endtime", new Date());
            }
        }
    }
}
