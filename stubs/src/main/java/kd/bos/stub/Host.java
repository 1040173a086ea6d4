package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IOperationPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mq.MQFactory;
import kd.bos.service.IBaseDataService;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * Stand-in host: the driver that plays the platform's part. It opens a form by its id with the
 * plug-ins its metadata names and fires, in order, registerListener/initialize, then afterCreateNewData
 * (new data) or the load of the row given by pk (afterLoadData), beforeBindData, afterBindData; a list
 * fires beforeCreateListColumns and setFilter instead of the data events. It runs the operations the
 * server would run (save, refresh, new, edit, audit; a test or the example may stand in for another
 * operation's server side with {@link #onOperation}), then the operation plug-in the form's metadata
 * names for it. A save refuses a bill whose must-input fields (metadata "mustInput") are empty; a saved
 * new bill turns to EDIT.
 */
public final class Host {
    /** The editor of each field type, unless the field names its own editor. */
    static final Map<Object, String> FIELD_EDITORS = new HashMap<>();
    /** Control types the metadata names by their short name. */
    static final Map<Object, String> CONTROLS = new HashMap<>();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Map<String, BiFunction<FormView, FormOperate, OperationResult>> OPERATIONS = new HashMap<>();
    private static final List<Object> SERVICES = new ArrayList<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static FormView main;

    static {
        SERVICES.add(IBaseDataService.INSTANCE);
        // the queue's consumer, as the platform's queue configuration names it
        MQFactory.get().subscribe("kd.sit.sitcs.basecal", message -> SITMServiceUtils.invokeSITService("sitcs",
            "SocInsuranceCalService", "baseCalService", new Object[] {message}));
        FIELD_EDITORS.put("basedata", "kd.bos.form.field.BasedataEdit");
        FIELD_EDITORS.put("mulbasedata", "kd.bos.form.field.MulBasedataEdit");
        FIELD_EDITORS.put("combo", "kd.bos.form.field.ComboEdit");
        for (String name : new String[] {"kd.bos.form.control.Label", "kd.bos.form.control.ProgressBar",
            "kd.bos.form.control.Button", "kd.bos.form.control.Control", "kd.bos.list.BillList",
            "kd.bos.ext.hr.metadata.form.control.Hint"}) {
            CONTROLS.put(name.substring(name.lastIndexOf('.') + 1), name);
        }
    }

    private Host() {
    }

    /** Services the host gives a form's model (getService). */
    public static synchronized List<Object> services() {
        return SERVICES;
    }

    /** Empties the store, the open pages and the operations stood in for. */
    public static synchronized void reset() {
        Store.get().clear();
        VIEWS.clear();
        OPERATIONS.clear();
        main = null;
    }

    /** Loads a JSON data file from the classpath into the store. */
    public static void load(String resource) {
        try (InputStream in = Host.class.getResourceAsStream(resource)) {
            Store.get().load(in);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    /** The server side of an operation, for operations that are not the host's own. */
    public static synchronized void onOperation(String operateKey, BiFunction<FormView, FormOperate, OperationResult> server) {
        OPERATIONS.put(operateKey, server);
    }

    /** The desktop's main page, the parent of the forms a user opens from the menu. */
    public static synchronized FormView mainView() {
        if (main == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_portal");
            parameter.setPageId("root");
            main = new FormView(parameter, null);
        }
        return main;
    }

    public static synchronized FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    static synchronized void closed(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    /** Opens a form from the menu (its parent is the main page). */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, mainView());
    }

    /** Opens the form of that id (new data). */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens the list of a bill entity. */
    public static FormView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return open(parameter);
    }

    /** Opens a form as a child of parent, as showForm does. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + PAGES.incrementAndGet());
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
            if (parameter.getAppId() == null) {
                parameter.setAppId(parent.getFormShowParameter().getAppId());
            }
        }
        FormView view = new FormView(parameter, parent);
        synchronized (Host.class) {
            VIEWS.put(parameter.getPageId(), view);
        }
        EventObject event = new EventObject(view);
        for (IFormPlugin plugin : view.plugins) {
            plugin.registerListener(event);
            plugin.initialize();
        }
        if (view.isList()) {
            for (IFormPlugin plugin : view.plugins) {
                if (plugin instanceof IListPlugin) {
                    ((IListPlugin) plugin).beforeCreateListColumns(new BeforeCreateListColumnsArgs(view));
                }
            }
            view.refresh();
        } else if (parameter instanceof BaseShowParameter && ((BaseShowParameter) parameter).getPkId() != null) {
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            load(view, ((BaseShowParameter) parameter).getPkId());
        } else {
            for (Map.Entry<String, Object> field : fields(view.getEntity()).entrySet()) {
                Object value = ((Map<?, ?>) field.getValue()).get("default");
                if (value != null) {
                    view.model.getDataEntity().set(field.getKey(), value);
                }
            }
            for (IFormPlugin plugin : view.plugins) {
                plugin.afterCreateNewData(event);
            }
        }
        bind(view);
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(String entity) {
        Map<String, Object> fields = (Map<String, Object>) Metadata.get().form(entity).get("fields");
        return fields == null ? new HashMap<String, Object>() : fields;
    }

    private static void load(FormView view, Object pk) {
        DynamicObject row = Store.get().find(view.getEntity(), pk);
        if (row == null) {
            throw new IllegalArgumentException(view.getEntity() + " has no row " + pk);
        }
        view.model.setDataEntity(row.copy());
        for (IFormPlugin plugin : view.plugins) {
            plugin.afterLoadData(new EventObject(view));
        }
    }

    private static void bind(FormView view) {
        EventObject event = new EventObject(view);
        for (IFormPlugin plugin : view.plugins) {
            plugin.beforeBindData(event);
        }
        for (IFormPlugin plugin : view.plugins) {
            plugin.afterBindData(event);
        }
    }

    /** The server side of an operation: a stood-in one, else the host's own, else plain success. */
    static OperationResult runOperation(FormView view, FormOperate operate) {
        BiFunction<FormView, FormOperate, OperationResult> server;
        synchronized (Host.class) {
            server = OPERATIONS.get(operate.getOperateKey());
        }
        if (server != null) {
            return server.apply(view, operate);
        }
        OperationResult result = new OperationResult();
        DynamicObject data = view.model.getDataEntity();
        switch (operate.getOperateKey()) {
            case "save":
            case "saveafteraudit":
            case "submit":
                // a bill whose must-input fields are empty is refused, nothing stored
                List<String> missing = new ArrayList<>();
                for (String key : Metadata.get().strings(view.getFormId(), "mustInput")) {
                    Object value = data.get(key);
                    if (value == null || value.toString().isEmpty()) {
                        missing.add(data.getDataEntityType().getProperty(key).getDisplayName().getLocaleValue());
                    }
                }
                if (!missing.isEmpty()) {
                    result.setSuccess(false);
                    result.setMessage(String.format(ResManager.loadKDString("请填写“%s”。", "Host_0", "bos-stub"),
                        String.join("”，“", missing)));
                    view.showErrorNotification(result.getMessage());
                    return result;
                }
                if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                    view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                }
                result.getSuccessPkIds().add(Store.get().save(view.getEntity(), data.copy()));
                data.set("id", result.getSuccessPkIds().get(0));
                view.model.setDataChanged(false);
                break;
            case "refresh":
                if (view.isList()) {
                    view.refresh();
                } else if (data.getPkValue() != null && Store.get().find(view.getEntity(), data.getPkValue()) != null) {
                    load(view, data.getPkValue());
                    bind(view);
                }
                break;
            case "new":
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId(view.getBillFormId());
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(parameter);
                break;
            case "edit":
            case "modifyafteraudit":
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
        Map<?, ?> plugins = (Map<?, ?>) Metadata.get().form(view.getFormId()).get("operationPlugins");
        Object plugin = plugins == null ? null : plugins.get(operate.getOperateKey());
        if (plugin != null) {
            try {
                ((IOperationPlugin) Class.forName(plugin.toString()).newInstance())
                    .afterExecute(Store.get().find(view.getEntity(), data.getPkValue()), operate.getOption());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + plugin, e);
            }
        }
        return result;
    }
}
