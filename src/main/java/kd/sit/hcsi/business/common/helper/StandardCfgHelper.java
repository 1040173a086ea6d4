/*
 * Collects the ids of insurance types that the standard configuration allows to be insured in
 * several areas.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保标准配置
 */
public class StandardCfgHelper {

    private StandardCfgHelper() {
    }

    /** 允许多地参保的险种id（标准配置 hcsi_standardcfg 的 mulareainsurtypes） */
    public static Set<Long> filterInsurTypeIdsInMultipleArea() {
        // A set, so a type listed in several config records appears once; the result is empty when
        // none is configured.
        Set<Long> welfareTypeIds = new HashSet<>(16);
        for (DynamicObject cfg : new HRBaseServiceHelper("hcsi_standardcfg").query("mulareainsurtypes", null)) {
            for (DynamicObject row : cfg.getDynamicObjectCollection("mulareainsurtypes")) {
                // Each row of the multi-valued field contributes the id of the base data it points
                // to.
                welfareTypeIds.add(row.getLong("fbasedataid.id"));
            }
        }
        return welfareTypeIds;
    }
}
