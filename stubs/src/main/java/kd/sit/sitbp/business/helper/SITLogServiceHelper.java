package kd.sit.sitbp.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.stub.Store;

/**
 * Stand-in for the shared social-insurance layer's operation log: each entry is a row of the host
 * table "op_log": {user (long), form (form id), operation, message, time (Date)}.
 */
public class SITLogServiceHelper {
    public static final String TABLE = "op_log";

    public static void addLog(IFormView view, String operation, String message) {
        addLog(view.getFormId(), operation, message);
    }

    public static void addLog(String formId, String operation, String message) {
        DynamicObject row = Store.get().newRow(TABLE);
        row.set("user", RequestContext.get().getCurrUserId());
        row.set("form", formId);
        row.set("operation", operation);
        row.set("message", message);
        row.set("time", new Date());
        Store.get().save(TABLE, row);
    }
}
