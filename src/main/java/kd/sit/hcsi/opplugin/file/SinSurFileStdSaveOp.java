/*
 * Runs after a file insurance standard is saved and turns each of its insurance-type entries into
 * a versioned row of hcsi_sinsurbase. For each entry it loads the file's current base of that
 * welfare type and skips the entry when isSame finds nothing changed. Otherwise it either closes
 * the old row and starts a new one, or rewrites the old row in place. Amounts move from entry
 * fields to base sub-rows through the field-to-insuranceprop map of SinSurFileStdServiceHelper,
 * and isSame reads that map the same way.
 */
package kd.sit.hcsi.opplugin.file;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.IOperationPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 档案参保标准保存（save、saveafteraudit）：参保标准标为档案的当前版本；险种分录写为档案的社保基数，不随参保标准保存
 *
 * <p>档案该险种的当前基数：与分录一致时不变；早于分录生效日期时失效于其前一天，另建当前基数保存分录；
 * 否则（同一天或更晚）以分录更新。
 */
public class SinSurFileStdSaveOp implements IOperationPlugin {

    /**
     * Each entry costs one query and one or two helper saves; the file id is read once and shared
     * by every query.
     */
    @Override
    public void afterExecute(DynamicObject fileStd, OperateOption option) {
        // Only the in-memory object is marked; nothing in this method saves fileStd itself.
        fileStd.set("iscurrentversion", Boolean.TRUE);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurbase");
        long fileId = fileStd.getLong("sinsurfile.id");
        DynamicObjectCollection entryEntity = fileStd.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            // Null when the file has no current base for this welfare type yet, which leads to a
            // fresh row below.
            DynamicObject base = helper.loadDynamicObject(new QFilter("sinsurfile", "=", fileId)
                    .and("welfaretype", "=", entry.getLong("welfaretypeid")).and("iscurrentversion", "=", Boolean.TRUE));
            // Skipping unchanged entries keeps a repeated save from writing a new version.
            if (base != null && isSame(base, fileStd, entry)) {
                continue;
            }
            Date entryBsed = entry.getDate("entrybsed");
            // Example: a current base starting 2024-01-01 and an entry starting 2024-03-01 closes
            // the old row on 2024-02-29 and creates a new one. dayEquals keeps a same-day start at
            // a later time of day on the overwrite path, as it does an entry that starts earlier.
            if (base != null && base.getDate("bsed").before(entryBsed)
                    && !SITDateTimeUtils.dayEquals(base.getDate("bsed"), entryBsed)) {
                base.set("bsled", SITDateTimeUtils.addDay(entryBsed, -1L));
                base.set("iscurrentversion", Boolean.FALSE);
                helper.save(base);
                // Clearing base sends the next block to create the replacement row.
                base = null;
            }
            if (base == null) {
                base = helper.newDynamicObject();
                base.set("iscurrentversion", Boolean.TRUE);
            }
            // New and reused rows both get every field written, so a reused row keeps only its id
            // and its version flag.
            base.set("sinsurfile", fileId);
            base.set("sinsurfilestd", fileStd.getPkValue());
            base.set("sinsurstd", fileStd.getLong("sinsurstd.id"));
            base.set("welfaretype", entry.getLong("welfaretypeid"));
            base.set("bsed", entryBsed);
            base.set("bsled", fileStd.getDate("bsled"));
            base.set("insured", entry.getBoolean("insured"));
            DynamicObjectCollection values = base.getDynamicObjectCollection("entryentity");
            // Clearing first drops amounts that are now null, since only non-null ones are added
            // back.
            values.clear();
            // Keys are entry field names and values are insuranceprop ids.
            for (Map.Entry<String, Long> attr : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                BigDecimal numValue = entry.getBigDecimal(attr.getKey());
                if (numValue != null) {
                    DynamicObject value = values.addNew();
                    value.set("insuranceprop", attr.getValue());
                    value.set("numvalue", numValue);
                }
            }
            helper.save(base);
        }
        // 分录只保存为基数
        entryEntity.clear();
    }

    /** 基数与分录的参保标准、生失效日期、参保标识及各缴费方基数都一致 */
    private static boolean isSame(DynamicObject base, DynamicObject fileStd, DynamicObject entry) {
        // Base amounts keyed by insuranceprop id; if two rows share an id, the later one wins.
        Map<Long, BigDecimal> baseValues = new HashMap<>(2);
        for (DynamicObject value : base.getDynamicObjectCollection("entryentity")) {
            baseValues.put(value.getLong("insuranceprop.id"), value.getBigDecimal("numvalue"));
        }
        for (Map.Entry<String, Long> attr : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            BigDecimal entryValue = entry.getBigDecimal(attr.getKey());
            BigDecimal baseValue = baseValues.get(attr.getValue());
            // A null entry amount matches only a missing base amount; otherwise compareTo ignores
            // scale, so 100 and 100.00 count as equal.
            if (entryValue == null ? baseValue != null : baseValue == null || entryValue.compareTo(baseValue) != 0) {
                return false;
            }
        }
        // Dates are compared by day only, so a time of day never makes rows differ.
        return base.getLong("sinsurstd.id") == fileStd.getLong("sinsurstd.id") && base.getBoolean("insured") == entry.getBoolean("insured")
                && SITDateTimeUtils.dayEquals(base.getDate("bsed"), entry.getDate("entrybsed"))
                && SITDateTimeUtils.dayEquals(base.getDate("bsled"), fileStd.getDate("bsled"));
    }
}
