package kd.sit.hcsi;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Extensions;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** The tests' world: the shared data file in the store, user 1, and short ways to add rows and open forms. */
public abstract class Fixture {
    @BeforeEach
    void world() {
        Host.reset();
        Extensions.clear();
        Host.load("/data.json");
        RequestContext.get().setCurrUserId(1L);
    }

    /** Stores a row of that entity from key, value pairs and returns it (entries as lists of maps). */
    protected static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject row = Store.get().row(entity, map(keyValues));
        Store.get().save(entity, row);
        return row;
    }

    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Grants user 1 a permission item on an entity in an app, for the given orgs (none: all orgs). */
    protected static void grant(String app, String entity, String permItem, Long... orgs) {
        row("perm_grant", "user", 1L, "app", app, "entity", entity, "permitem", permItem, "orgs", Arrays.asList(orgs),
            "allorgs", orgs.length == 0);
    }

    protected static Date date(String text) {
        return DynamicObject.toDate(text);
    }

    /** Opens a form with new data and the given custom params (key, value pairs). */
    protected static FormView open(String formId, Object... customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(map(customParams));
        return Host.open(parameter);
    }

    /** Opens a bill or basedata form for a stored row. */
    protected static FormView openPk(String formId, Object pk, Object... customParams) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setCustomParams(map(customParams));
        return Host.open(parameter);
    }
}
