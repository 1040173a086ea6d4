package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

/**
 * Stand-in for the shared social-insurance layer's permission service. It answers from grants kept
 * as host tables in the store (values raw; the user is the user id of RequestContext):
 * - "perm_superuser": {user} - super users pass every check and see all orgs.
 * - "perm_grant": {user, app, entity, permitem, orgs: [org ids], allorgs: true/false} - the user holds
 *   that permission item on the entity in the listed orgs (or all); a grant without app counts in any app.
 * - "perm_datarule": {user, entity, prop, property, cp, value} - a row rule: new QFilter(property, cp,
 *   value) on the entity's rows, or, with prop set, on the rows of the basedata that its field prop picks.
 * - "perm_empgroup": {user, app, empgroup} - an employee group the user may see in that app (app number).
 * A page's right (checkCancel...) is any grant of the user on the page's form id.
 */
public class SITPermissionServiceHelper {
    public static final String SUPER_USER = "perm_superuser";
    public static final String GRANT = "perm_grant";
    public static final String DATA_RULE = "perm_datarule";
    public static final String EMP_GROUP = "perm_empgroup";

    private static long user() {
        return RequestContext.get().getCurrUserId();
    }

    private static boolean isSuperUser(long userId) {
        return !Store.get().query(SUPER_USER, new QFilter("user", "=", userId)).isEmpty();
    }

    /** The user's grants on the entity; app and permission item only when given. */
    private static List<DynamicObject> grants(long userId, String appId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entity);
        if (appId != null) {
            filter.and(new QFilter("app", "=", appId).or("app", "is null", null));
        }
        if (permItem != null) {
            filter.and("permitem", "=", permItem);
        }
        return Store.get().query(GRANT, filter);
    }

    public static boolean isSuperUser() {
        return isSuperUser(user());
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return hasPerm(user(), appId, entity, permItem);
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return isSuperUser(userId) || !grants(userId, appId, entity, permItem).isEmpty();
    }

    /** True (after an error notification) when the current user no longer holds any grant on the page's form. */
    public static boolean checkCancelDataRight(IFormView view) {
        return checkCancelDataAndFunctionRight(view, false);
    }

    /** As checkCancelDataRight; silent = true skips the notification. */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean silent) {
        long userId = user();
        if (isSuperUser(userId) || !grants(userId, null, view.getFormId(), null).isEmpty()) {
            return false;
        }
        if (!silent) {
            view.showErrorNotification(ResManager.loadKDString("您在当前页面的权限已发生变更，无法继续操作，请重新打开页面。",
                "SITPermissionServiceHelper_0", "sit-sitbp-business"));
        }
        return true;
    }

    /** The user's row rules for the basedata picked by the entity's field prop, joined by and; null when none. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String prop, String permItem) {
        QFilter result = null;
        for (QFilter rule : rules(userId, entity, prop)) {
            result = result == null ? rule : result.and(rule);
        }
        return result;
    }

    /** All orgs for super users or an all-orgs grant; else the orgs listed on the user's grants of that item. */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entity, String permItem) {
        long userId = user();
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : grants(userId, appId, entity, permItem)) {
            if (grant.getBoolean("allorgs")) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            Object listed = grant.get("orgs");
            if (listed instanceof Collection) {
                for (Object org : (Collection<?>) listed) {
                    orgs.add(Long.valueOf(String.valueOf(org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org)));
                }
            }
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /** The user's row rules on the entity (empty for super users or when none); null without any grant on it. */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entity, String opKey) {
        long userId = user();
        if (isSuperUser(userId)) {
            return new ArrayList<>();
        }
        return grants(userId, appId, entity, null).isEmpty() ? null : rules(userId, entity, null);
    }

    /** The employee groups the current user may see in the app. */
    public static List<Long> getEmpgroupByAppNumber(String app) {
        List<Long> groups = new ArrayList<>();
        for (DynamicObject row : Store.get().query(EMP_GROUP, new QFilter("user", "=", user()).and("app", "=", app))) {
            groups.add(row.getLong("empgroup"));
        }
        return groups;
    }

    private static List<QFilter> rules(long userId, String entity, String prop) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entity)
            .and(prop == null ? new QFilter("prop", "is null", null) : new QFilter("prop", "=", prop));
        List<QFilter> rules = new ArrayList<>();
        for (DynamicObject row : Store.get().query(DATA_RULE, filter)) {
            rules.add(new QFilter(row.getString("property"), row.getString("cp"), row.get("value")));
        }
        return rules;
    }
}
