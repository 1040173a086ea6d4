package kd.sit.sitbp.business.basecal;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;

/**
 * Stand-in for the shared social-insurance layer's base-calculation helper: calculation records
 * (hcsi_basecalrecord) and the payers' base-calculation rules (sitbs_welfarepayer.basecalrule ->
 * sitbs_basecalrule, whose versions sitbs_basecalrulev hold rule, bsed, bsled and amount).
 */
public class BaseCalHelper {
    private static final String RECORD = "hcsi_basecalrecord";

    /** The record as now stored (a copy), or null. */
    public static DynamicObject queryRecord(Long id) {
        return id == null ? null : new HRBaseServiceHelper(RECORD).queryOne(id);
    }

    /** Payer id -> id of the version of its rule valid on the date (bsed <= date <= bsled, no bsled = open); payers without one are left out. */
    public static Map<Long, Long> getWelfarepayerRulevRelByBsed(Collection<Long> payerIds, Date bsed) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject payer : Store.get().query("sitbs_welfarepayer", new QFilter("id", "in", payerIds))) {
            long ruleId = payer.getLong("basecalrule.id");
            if (ruleId == 0L || bsed == null) {
                continue;
            }
            QFilter filter = new QFilter("rule", "=", ruleId).and("bsed", "<=", bsed)
                .and(new QFilter("bsled", ">=", bsed).or("bsled", "is null", null));
            DynamicObject valid = null;
            for (DynamicObject version : Store.get().query("sitbs_basecalrulev", filter)) {
                if (valid == null || version.getDate("bsed").after(valid.getDate("bsed"))) {
                    valid = version;
                }
            }
            if (valid != null) {
                result.put(payer.getLong("id"), valid.getLong("id"));
            }
        }
        return result;
    }

    /** A new record numbered JSJL + today + sequence, counting the files (one when null: a single-file trial). */
    public static synchronized long createBaseCalRecord(Map<Long, List<Long>> payerFiles, Date bsed, String calType) {
        String prefix = "JSJL" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int seq = 1;
        for (DynamicObject record : Store.get().query(RECORD)) {
            String number = record.getString("number");
            seq += number != null && number.startsWith(prefix) ? 1 : 0;
        }
        int total = payerFiles == null ? 1 : payerFiles.values().stream().mapToInt(List::size).sum();
        DynamicObject record = Store.get().newRow(RECORD);
        record.set("number", prefix + String.format("%04d", seq));
        record.set("total", total);
        record.set("success", 0);
        record.set("fail", 0);
        record.set("bsed", bsed);
        record.set("caltype", calType);
        record.set("starttime", new Date());
        return Store.get().save(RECORD, record);
    }

    /** Writes the operation log of a started base calculation. */
    public static void addCalLog() {
        String operation = ResManager.loadKDString("基数计算", "BaseCalHelper_0", "sit-sitbp-business");
        SITLogServiceHelper.addLog(RECORD, operation,
            ResManager.loadKDString("发起基数计算。", "BaseCalHelper_1", "sit-sitbp-business"));
    }
}
