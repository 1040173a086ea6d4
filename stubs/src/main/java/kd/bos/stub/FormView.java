package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: an open form, bill or list. It keeps what a user would see (values through its
 * model, visibility, enabled state, captions, labels, notifications, the confirm on screen, forms it
 * showed, data returned to the parent) and takes a user's actions (set a value, click, run an
 * operation, pick from an F7, click a list hyperlink, answer a confirm, close).
 */
public class FormView implements IListView, IBillView, IClientViewProxy {
    private final FormShowParameter parameter;
    private final FormView parent;
    private final String entity;
    private final boolean list;
    final List<IFormPlugin> plugins = new ArrayList<>();
    final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, int[]> entrySelection = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<FormView> shown = new ArrayList<>();
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;
    private Object[] confirm;
    private Object returnData;
    private boolean closed;
    private BillOperationStatus billStatus;

    FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.list = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null;
        String dataForm = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        Object entityName = Metadata.get().form(dataForm).get("entity");
        this.entity = entityName == null ? dataForm : entityName.toString();
        this.model = new AbstractFormDataModel(Metadata.get().type(entity), plugins, Host.services().toArray());
        for (String key : Metadata.get().strings(parameter.getFormId(), "hidden")) {
            visible.put(key, Boolean.FALSE);
        }
        List<String> classes = new ArrayList<>(Metadata.get().strings(parameter.getFormId(), "plugins"));
        if (list) {
            classes.addAll(Metadata.get().strings(dataForm, "listPlugins"));
        }
        for (String className : classes) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
    }

    public String getEntity() {
        return entity;
    }

    public boolean isList() {
        return list;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return Host.mainView();
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        Object typeName = Metadata.get().controls(parameter.getFormId()).get(key);
        // a list's own controls are declared on its bill entity under listControls
        Object listControls = list ? Metadata.get().form(getBillFormId()).get("listControls") : null;
        if (typeName == null && listControls != null) {
            typeName = ((Map<?, ?>) listControls).get(key);
        }
        // a form's fields are its data entity's
        Map<String, Object> field = Metadata.get().field(entity, key);
        if (typeName == null && field != null) {
            typeName = field.get("editor") != null ? field.get("editor") : Host.FIELD_EDITORS.get(field.get("type"));
        }
        if (typeName == null && list && "billlistap".equals(key)) {
            typeName = "kd.bos.list.BillList";
        }
        String className = typeName == null ? FieldEdit.class.getName() : Host.CONTROLS.getOrDefault(typeName, typeName.toString());
        try {
            return (Control) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + className, e);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(this)) {
            return (T) this;
        }
        return model.getService(type);
    }

    @Override
    public void showForm(FormShowParameter child) {
        shown.add(Host.open(child, this));
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new String[] {"tip", message});
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[] {"error", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[] {"success", message});
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(title, message, options, type, listener, null, null);
    }

    /**
     * Only the title, message, listener and custom value are kept. The options, confirm type and
     * button names are dropped, so answer accepts any MessageBoxResult. On the platform, the
     * options choose which buttons the box shows and the button names relabel them.
     */
    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // the box shows its title above its message
        String text = title == null || title.isEmpty() ? message : message == null || message.isEmpty() ? title : title + "\n" + message;
        confirm = new Object[] {text, listener, customValue};
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** The user (or a plug-in) closes the form: beforeClosed may cancel; the parent is called back. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            return;
        }
        closed = true;
        Host.closed(this);
        if (parameter.getCloseCallBack() != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation as the host does: beforeDoOperation (may cancel), the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Object name = Metadata.get().section("operations").get(operateKey);
        FormOperate operate = new FormOperate(operateKey, name == null ? operateKey : name.toString(), option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result = Host.runOperation(this, operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        if (list && !operate.isCancelRefresh()) {
            refresh();
        }
        return result;
    }

    /**
     * This does nothing in this stub, so nothing in the view changes here. On the platform,
     * updateView sends the model's current values to the client page.
     */
    @Override
    public void updateView() {
    }

    /**
     * This does nothing in this stub. On the platform it refreshes only this field on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * This does nothing in this stub. On the platform it refreshes only this field on that entry
     * row on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    // ---------------------------------------------------------------- list and bill

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public String getBillFormId() {
        return list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    /**
     * Loads the list's rows: its filters, the host's default HR filter (current versions, unless the
     * list is opened to show history versions), setFilter.
     */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        if (model.getDataEntityType().getProperty("iscurrentversion") != null
            && !Boolean.TRUE.equals(parameter.getCustomParam("showhisversion"))) {
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        SetFilterEvent event = new SetFilterEvent(this, null, filters);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).setFilter(event);
            }
        }
        rows = Store.get().query(entity, filters.toArray(new QFilter[0]));
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public EntryState getEntryState(String entryKey) {
        return new EntryState(entrySelection.getOrDefault(entryKey, new int[0]));
    }

    // ---------------------------------------------------------------- a user's actions

    /** The user sets a header field. */
    public FormView setValue(String key, Object value) {
        model.setValue(key, value);
        return this;
    }

    /** The user sets a field of an entry row (selecting that row first). */
    public FormView setValue(String key, Object value, int row) {
        DynamicProperty entry = model.entryOf(key);
        if (entry != null) {
            entrySelection.put(entry.getName(), new int[] {row});
        }
        model.setValue(key, value, row);
        return this;
    }

    /** The user clicks a control: beforeClick (may cancel) then click, for the plug-ins listening to it. */
    public FormView click(String key) {
        Control control = getControl(key);
        List<IFormPlugin> listening = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractFormPlugin && ((AbstractFormPlugin) plugin).getClickListeners().contains(key)) {
                listening.add(plugin);
            }
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (IFormPlugin plugin : listening) {
            plugin.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (IFormPlugin plugin : listening) {
                plugin.click(new EventObject(control));
            }
        }
        return this;
    }

    /** The user clicks a toolbar item. */
    public FormView itemClick(String key) {
        for (IFormPlugin plugin : plugins) {
            plugin.itemClick(new ItemClickEvent(getControl(key), key));
        }
        return this;
    }

    /** The user runs an operation (a toolbar button bound to it). */
    public OperationResult operate(String operateKey) {
        return invokeOperation(operateKey);
    }

    /**
     * The user opens the picker (F7) of a basedata field: the listeners may filter or cancel it; the
     * picker is the list of the referenced entity's rows that pass the filters (null when cancelled).
     */
    public FormView f7(String key, int row) {
        BasedataEdit control = getControl(key);
        DynamicProperty entry = model.entryOf(key);
        DynamicProperty property = (entry == null ? model.getDataEntityType() : entry.getItemType()).getProperty(key);
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(property.getRefEntity());
        picker.setLookUp(true);
        picker.setMultiSelect("mulbasedata".equals(property.getType()));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, picker, row);
        for (BeforeF7SelectListener listener : control.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        picker.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        FormView view = Host.open(picker, this);
        shown.add(view);
        return view;
    }

    public FormView f7(String key) {
        return f7(key, -1);
    }

    /** The user selects rows of a list by pk; the first becomes the focus row. */
    public FormView select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
        return this;
    }

    /** The user clicks a hyperlink cell of a list row. */
    public FormView hyperLink(String fieldName, Object pk) {
        focusRowPkId = pk;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, 0));
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        return this;
    }

    /** The user clicks the detail link of a field (on an entry row; 0 for a header field): the host calls its editor's viewDetail. */
    public FormView viewDetail(String key, int row) {
        Control control = getControl(key);
        Map<String, Object> param = new HashMap<>();
        param.put("rowKey", row);
        try {
            control.getClass().getMethod("viewDetail", Map.class).invoke(control, param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("viewDetail of " + key, e);
        }
        return this;
    }

    /** The user opens the picker of a list's filter field; returns the rows it offers. */
    public List<DynamicObject> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        List<QFilter> columnFilters = new ArrayList<>();
        SetFilterEvent column = new SetFilterEvent(this, fieldName, columnFilters);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).filterContainerBeforeF7Select(event);
                ((IListPlugin) plugin).filterColumnSetFilter(column);
            }
        }
        event.getQfilters().addAll(columnFilters);
        String reference = fieldName.substring(0, fieldName.indexOf('.'));
        return Store.get().query(model.getDataEntityType().getProperty(reference).getRefEntity(),
            event.getQfilters().toArray(new QFilter[0]));
    }

    /** The user answers the confirm on screen. */
    public FormView answer(MessageBoxResult result) {
        Object[] answered = confirm;
        confirm = null;
        ConfirmCallBackListener listener = (ConfirmCallBackListener) answered[1];
        listener.getPlugin().confirmCallBack(
            new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) answered[2]));
        return this;
    }

    // ---------------------------------------------------------------- what the user sees

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public boolean isMustInput(String key) {
        return this.<FieldEdit>getControl(key).isMustInput();
    }

    /** The notifications shown, of one kind (tip, error, success). */
    public List<String> notifications(String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] notification : notifications) {
            if (notification[0].equals(kind)) {
                texts.add(notification[1]);
            }
        }
        return texts;
    }

    /** The text (title and message) of the confirm on screen, or null. */
    public String getConfirm() {
        return confirm == null ? null : (String) confirm[0];
    }

    /** The forms this form showed, in order (closed ones too). */
    public List<FormView> getShown() {
        return shown;
    }

    public FormView lastShown() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** A list's rows as its filters give them. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Host-side state of the page (an import started, a task shown, ...). */
    public Map<String, Object> getState() {
        return state;
    }
}
