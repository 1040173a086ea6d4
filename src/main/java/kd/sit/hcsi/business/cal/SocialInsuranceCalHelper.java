/*
 * Narrows the payer lookup list to the payers the current user may view. Super users get no added
 * filter. Others get an org filter unless they hold all orgs, plus a row-level data rule on the
 * welfarepayer property when one exists.
 */
package kd.sit.hcsi.business.cal;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 社保计算公共方法
 */
public class SocialInsuranceCalHelper {

    /** 社保应用 */
    private static final String APP_ID = "2AXKDRPJUQ77";

    /** 查看权限项 */
    private static final String PERM_VIEW = "47150e89000000ac";

    private SocialInsuranceCalHelper() {
    }

    /**
     * 参保单位F7只显示当前用户在该实体下有权限的参保单位（业务单元及行级数据权限），超级管理员不限
     */
    public static void setWelfarePayerF7Filter(ListShowParameter parameter, String entity) {
        // Returns before touching the filter list, so super users see every payer.
        if (SITPermissionServiceHelper.isSuperUser()) {
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31", APP_ID, entity, PERM_VIEW);
        // A null result or full org access adds no org restriction; otherwise payers are limited
        // to the permitted org ids.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        // Added independently of the org check, so both filters can apply together and a row must
        // pass each of them.
        QFilter dataRule = SITPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), APP_ID,
                entity, "welfarepayer", PERM_VIEW);
        if (dataRule != null) {
            filters.add(dataRule);
        }
    }
}
