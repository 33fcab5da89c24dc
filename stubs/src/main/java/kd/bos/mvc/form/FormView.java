/*
 * Part of the host platform stand-in: a form view. Opening a form id builds its model and controls
 * from metadata, creates its plugins in order and runs the host's events (initialize,
 * registerListener, afterCreateNewData, beforeBindData, afterBindData). The public action methods
 * are what a user does on the client; notifications, messages, the open confirm and the forms it
 * opened are kept here for the start and the tests to read.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class FormView implements IFormView {
    private static final AtomicLong PAGES = new AtomicLong();
    private static final Map<String, FormView> OPEN_VIEWS = new HashMap<>();
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final JSONObject meta;
    protected FormModel model;
    private final String pageId = "page" + PAGES.incrementAndGet();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> clientUpdates = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private String confirmMessage;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent, JSONObject meta) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
    }

    /** Opens a form or list as the host does, with the plugins its metadata names. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            String bill = ((ListShowParameter) parameter).getBillFormId();
            view = new ListView(parameter, parent, Meta.file(bill));
            view.model = new FormModel(view, new DynamicObjectType(parameter.getFormId(), null));
            view.createPlugins("listPlugins");
        } else {
            view = new FormView(parameter, parent, Meta.file(parameter.getFormId()));
            view.model = new FormModel(view, Meta.entity(parameter.getFormId()));
            if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
                view.model.setDataEntity(Store.loadById(parameter.getFormId(), ((BillShowParameter) parameter).getPkId()));
            }
            view.createPlugins("plugins");
        }
        OPEN_VIEWS.put(view.pageId, view);
        view.start();
        return view;
    }

    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    private void createPlugins(String key) {
        JSONArray names = meta.getJSONArray(key);
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + names.getString(i), e);
            }
        }
    }

    protected void start() {
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (!(parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null)) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        updateView();
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject types = meta.getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        if (type == null) {
            DynamicProperty property = findProperty(model.getDataEntityType(), key);
            if (property == null) {
                return null;
            }
            type = "entry".equals(property.getKind()) ? "EntryGrid"
                    : property.getRefEntity() != null ? "BasedataEdit" : "Control";
        }
        Control control = null;
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list."}) {
            try {
                control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                // the next package may hold it
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (control == null) {
            throw new IllegalStateException("no control type " + type);
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    private static DynamicProperty findProperty(DynamicObjectType type, String key) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.getName().equals(key)) {
                return property;
            }
            if ("entry".equals(property.getKind())) {
                DynamicProperty inner = findProperty(property.getItemType(), key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        children.add(open(parameter, this));
    }

    /** Binds the data again: beforeBindData, then afterBindData. */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    @Override
    public void updateView(String key) {
        clientUpdates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put("refreshed", true);
    }

    /** Sends new metadata of a control to the client; the control may be one made at run time. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        clientUpdates.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirmMessage = message + " [" + options + "]";
        confirm = callBack;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject operations = meta.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(operateKey);
        lastOperation = "modify".equals(type) ? new Modify(operateKey) : new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(lastOperation);
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("save".equals(type)) {
            Store.save(model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        } else if ("disable".equals(type)) {
            model.getDataEntity().set("enable", "0");
            Store.save(model.getDataEntity());
        } else if ("copy".equals(type)) {
            copyAsNew(model.getDataEntity());
            plugins.forEach(p -> p.afterCopyData(new EventObject(this)));
            updateView();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** What this view returns to its parent, or what a closed child returned to it. */
    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    /** An open view by its page id. */
    @Override
    public IFormView getView(String pageId) {
        return OPEN_VIEWS.get(pageId);
    }

    /** The host sends another view's pending changes to its client; the stand-in has no client. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            clientUpdates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            clientUpdates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put("enable", enable);
        }
    }

    /** Closes the view; the parent gets the returned data and its callback plugin hears it. */
    @Override
    public void close() {
        plugins.forEach(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        OPEN_VIEWS.remove(pageId);
        if (parent != null) {
            parent.returnData = returnData;
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    // ---- what the user does on the client ----

    /** Clicks a control such as a button. */
    public void click(String key) {
        getControl(key).click();
    }

    /** Clicks an item of a toolbar; an item whose key is an operation runs it after the click. */
    public void itemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = getControl(toolbarKey);
        JSONObject operations = meta.getJSONObject("operations");
        String operationKey = operations != null && operations.containsKey(itemKey) ? itemKey : null;
        if (toolbar.itemClick(itemKey, operationKey) && operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** Types a value into a field, on the given row of its entry (-1 for a header field). */
    public void setValue(String key, Object value, int row) {
        DynamicProperty property = findProperty(model.getDataEntityType(), key);
        if (property != null && "text".equals(property.getKind()) && value != null) {
            value = value.toString();
        }
        BeforeFieldPostBackEvent postBack = new BeforeFieldPostBackEvent(this, key, value, row);
        plugins.forEach(p -> p.beforeFieldPostBack(postBack));
        if (postBack.isCancel()) {
            return;
        }
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }

    /** Selects rows of an entry grid. */
    public void selectRows(String key, int... rows) {
        EntryGrid grid = getControl(key);
        grid.selectRows(rows);
        grid.rowClick(rows.length > 0 ? rows[0] : -1);
    }

    /**
     * Opens the F7 picker of a basedata field, on an entry row or -1: the field's listeners may
     * filter or cancel it; the rows picked in the list set the field.
     */
    public void f7(String key, int row) {
        DynamicProperty property = findProperty(model.getDataEntityType(), key);
        boolean multiple = "mulbasedata".equals(property.getKind());
        ListShowParameter list = ShowFormHelper.createShowListForm(property.getRefEntity(), multiple);
        list.setCloseCallBack(new CloseCallBack(new IFormPlugin() {
            @Override
            public void setView(IFormView view) {
            }

            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                List<Object> ids = new ArrayList<>();
                ((ListSelectedRowCollection) e.getReturnData()).forEach(r -> ids.add(r.getPrimaryKeyValue()));
                setValue(key, multiple ? ids : ids.get(0), row);
            }
        }, key));
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, row, "click", list);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(e));
        if (!e.isCancel()) {
            list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            showForm(list);
        }
    }

    /** Answers the open confirm. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener callBack = confirm;
        confirm = null;
        confirmMessage = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBack.getCallBackId(), result);
        if (callBack.getPlugin() != null) {
            callBack.getPlugin().confirmCallBack(e);
        } else {
            plugins.forEach(p -> p.confirmCallBack(e));
        }
    }

    // ---- what the start and the tests read ----

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    /** What was sent to the client for each control key: new metadata and refreshes. */
    public Map<String, Map<String, Object>> getClientUpdates() {
        return clientUpdates;
    }

    /** The view as text: fields, entry rows, changed controls, notifications, confirm, opened forms. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + parameter.getFormId() + " (" + pageId + ")");
        if (parameter.getOpenStyle().getTargetKey() != null) {
            out.append(" in ").append(parameter.getOpenStyle().getTargetKey());
        }
        out.append('\n');
        screenData(out);
        controls.forEach((key, control) -> {
            if (control != null && !control.getState().isEmpty()) {
                out.append("control ").append(key).append(": ").append(control.getState()).append('\n');
            }
        });
        clientUpdates.forEach((key, update) -> out.append("update ").append(key).append(": ").append(update).append('\n'));
        notifications.forEach(n -> out.append(n).append('\n'));
        if (lastOperation != null && !lastOperation.getOption().getVariables().isEmpty()) {
            out.append("operation ").append(lastOperation.getOperateKey()).append(": ")
                    .append(lastOperation.getOption().getVariables()).append('\n');
        }
        if (returnData != null) {
            out.append("return data: ").append(returnData).append('\n');
        }
        if (confirmMessage != null) {
            out.append("confirm: ").append(confirmMessage).append('\n');
        }
        for (int i = 0; i < children.size(); i++) {
            out.append("opened ").append(i).append(": ").append(children.get(i).getFormShowParameter().getFormId())
                    .append(children.get(i).isClosed() ? " (closed)" : "").append('\n');
        }
        return out.toString();
    }

    protected void screenData(StringBuilder out) {
        DynamicObject data = model.getDataEntity();
        for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                out.append("entry ").append(property.getName()).append(": ").append(rows.size()).append(" rows\n");
                for (int i = 0; i < rows.size(); i++) {
                    out.append("  ").append(i).append(": ").append(text(rows.get(i))).append('\n');
                    screenSubRows(out, rows.get(i));
                }
            } else if (!"id".equals(property.getName())) {
                out.append(property.getName()).append(" = ").append(value(data.get(property.getName()))).append('\n');
            }
        }
    }

    /** An object's plain fields as text, basedata by name. */
    protected static String text(DynamicObject row) {
        StringBuilder out = new StringBuilder();
        for (DynamicProperty property : row.getDynamicObjectType().getProperties()) {
            if (!"entry".equals(property.getKind()) && !"seq".equals(property.getName())) {
                out.append(out.length() == 0 ? "" : ", ").append(property.getName()).append('=')
                        .append(value(row.get(property.getName())));
            }
        }
        return out.toString();
    }

    private static String value(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return (object.containsProperty("name") ? object.getString("name") : "") + "#" + object.getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(item -> items.add(value(item.get("fbasedataid"))));
            return items.toString();
        }
        return String.valueOf(value);
    }

    private FormOperate lastOperation;

    /** The operation that ran last, with the options the plugins gave it. */
    public FormOperate getLastOperation() {
        return lastOperation;
    }

    /** Makes the data a new object: it and its entry rows lose their ids. */
    private static void copyAsNew(DynamicObject object) {
        object.set("id", 0L);
        object.getDataEntityState().setFromDatabase(false);
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                object.getDynamicObjectCollection(property.getName()).forEach(FormView::copyAsNew);
            }
        }
    }

    /**
     * Imports one row, field to value (a basedata value as a map with its "id"), as the import
     * action does: with import type "override" or "overridenew" a stored object of the same
     * number is overwritten. A row that no plugin refuses is saved; the refusals are notified.
     */
    public void importRow(Map<String, Object> sourceData, String importType) {
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        plugins.forEach(p -> p.initImportData(new InitImportDataEventArgs(this, option)));
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, sourceData);
        try {
            plugins.forEach(p -> p.beforeImportData(before));
        } catch (KDBizException e) {
            notifications.add("import refused: " + e.getMessage());
            return;
        }
        if (before.isCancel()) {
            notifications.add("import refused");
            return;
        }
        List<DynamicObject> stored = importType.startsWith("override") ? Query.load(getEntityId(),
                new QFilter[]{new QFilter("number", "=", sourceData.get("number"))}, null) : List.of();
        model.setDataEntity(stored.isEmpty() ? new DynamicObject(model.getDataEntityType()) : stored.get(0));
        sourceData.forEach((key, value) -> model.getDataEntity().set(key, value instanceof Map ? ((Map<?, ?>) value).get("id") : value));
        ImportDataEventArgs after = new ImportDataEventArgs(this, option);
        plugins.forEach(p -> p.afterImportData(after));
        if (after.isCancel()) {
            after.getCancelMessages().forEach(message -> notifications.add("import refused: " + message));
            return;
        }
        Store.save(model.getDataEntity());
        notifications.add("import saved: #" + model.getDataEntity().getPkValue());
    }

    /** The rows of an entry row's sub-entries, below it. */
    private static void screenSubRows(StringBuilder out, DynamicObject row) {
        for (DynamicProperty property : row.getDynamicObjectType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < subRows.size(); i++) {
                    out.append("    ").append(property.getName()).append(' ').append(i).append(": ")
                            .append(text(subRows.get(i))).append('\n');
                }
            }
        }
    }
}
