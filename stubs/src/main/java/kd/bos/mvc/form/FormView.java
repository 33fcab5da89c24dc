/*
 * Part of the host platform stand-in: a form view. Opening a form id builds its model (with the
 * metadata's default values) and controls from metadata, creates its plugins in order, runs the
 * host's events (initialize, registerListener, loadCustomControlMetas, afterCreateNewData,
 * beforeBindData, afterBindData) and then opens the forms that the metadata embeds in its
 * containers. The public action methods
 * are what a user does on the client; notifications, messages, the open confirm and the forms it
 * opened are kept here for the start and the tests to read.
 */
package kd.bos.mvc.form;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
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
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.container.Container;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class FormView implements IFormView {
    private static final AtomicLong PAGES = new AtomicLong();
    private static final Map<String, FormView> OPEN_VIEWS = new HashMap<>();
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final JSONObject meta;
    protected FormModel model;
    private final String pageId;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> clientUpdates = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private String confirmMessage;
    private MessageBoxOptions confirmOptions;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent, JSONObject meta) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page" + PAGES.incrementAndGet();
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
            view.setDefaults();
            if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
                view.model.setDataEntity(Store.loadById(parameter.getFormId(), ((BillShowParameter) parameter).getPkId()));
                if (parameter.getStatus() == OperationStatus.ADDNEW || Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
                    // a copy: the bill's values as a new bill, which the plugins hear of in afterCopyData
                    view.copy = true;
                    asCopy(view.model.getDataEntity());
                }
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
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(this);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        metas.getItems().forEach(this::addCustomControls);
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (copy) {
            plugins.forEach(p -> p.afterCopyData(e));
        } else if (pkId == null) {
            // a bill opened to view or edit makes no new data
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        updateView();
        embedForms();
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
        return (T) controls.computeIfAbsent(key,
                k -> onGetControl(k, runtimeControls.containsKey(k) ? runtimeControls.get(k) : createControl(k)));
    }

    private Control createControl(String key) {
        JSONObject types = meta.getJSONObject("controls");
        String type = types != null && types.containsKey(key) ? types.getString(key) : customTypes.get(key);
        if (type == null) {
            DynamicProperty property = findProperty(model.getDataEntityType(), key);
            if (property == null) {
                return null;
            }
            type = "entry".equals(property.getKind()) ? "EntryGrid"
                    : property.getRefEntity() != null ? "BasedataEdit" : "Control";
        }
        Control control = null;
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list.",
                "kd.bos.form.chart."}) {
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

    /** Opens a child form; one shown into a container replaces the child that is there. */
    @Override
    public void showForm(FormShowParameter parameter) {
        String target = parameter.getOpenStyle().getShowType() == ShowType.InContainer
                ? parameter.getOpenStyle().getTargetKey() : null;
        for (int i = 0; target != null && i < children.size(); i++) {
            OpenStyle style = children.get(i).parameter.getOpenStyle();
            if (style.getShowType() == ShowType.InContainer && target.equals(style.getTargetKey())) {
                OPEN_VIEWS.remove(children.get(i).pageId);
                children.set(i, open(parameter, this));
                return;
            }
        }
        children.add(open(parameter, this));
    }

    /** Binds the data again: beforeBindData, then afterBindData. */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        runClientCallBacks();
    }

    @Override
    public void updateView(String key) {
        clientUpdates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put("refreshed", true);
    }

    /** Redraws one cell of an entry grid. */
    @Override
    public void updateView(String key, int row) {
        updateView(key + "#" + row);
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
        confirmOptions = options;
        confirm = callBack;
    }

    /** A confirm with a detail text; with no callback, the answer goes nowhere. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String userObject) {
        showConfirm(message, detail, options, confirmTypes, callBack);
    }

    @Override
    public void openUrl(String url) {
        notifications.add("url: " + url);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** What this view returns to its parent; the parent's plugin gets it in closedCallBack. */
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

    /**
     * Closes the view, which its plugins hear; the parent gets the returned data and its callback
     * plugin hears it.
     */
    @Override
    public void close() {
        plugins.forEach(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        plugins.forEach(p -> p.pageRelease(new EventObject(this)));
        OPEN_VIEWS.remove(pageId);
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
        JSONObject items = meta.getJSONObject("items");
        String operationKey = items != null && items.containsKey(itemKey) ? items.getString(itemKey)
                : operations != null && operations.containsKey(itemKey) ? itemKey : null;
        List<Runnable> held = new ArrayList<>();
        heldUntilClickEnds = held;
        try {
            if (toolbar.itemClick(itemKey) && operationKey != null) {
                invokeOperation(operationKey);
            }
        } finally {
            heldUntilClickEnds = null;
        }
        held.forEach(Runnable::run);
    }

    private List<Runnable> heldUntilClickEnds;

    /**
     * Runs the task now, or, while a toolbar click with its operation runs, once it has ended: the
     * host answers a click before a job's progress form closes.
     */
    public void afterClick(Runnable task) {
        if (heldUntilClickEnds == null) {
            task.run();
        } else {
            heldUntilClickEnds.add(task);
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
        focusRow(key, row);
        if (value != null && property != null && property.getRefEntity() != null) {
            // a basedata value set by id from the client: the field's F7 listeners hear it first
            BasedataEdit edit = getControl(key);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, row, "setItemByIdFromClient",
                    ShowFormHelper.createShowListForm(property.getRefEntity(), false));
            edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(e));
            if (e.isCancel()) {
                return;
            }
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
        focusRow(key, row);
        boolean multiple = "mulbasedata".equals(property.getKind());
        ListShowParameter list = ShowFormHelper.createShowListForm(property.getRefEntity(), multiple);
        list.setCloseCallBack(pickedIds(key, ids -> setValue(key, multiple ? ids : ids.get(0), row)));
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, row, "click", list);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(e));
        if (!e.isCancel()) {
            list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            showForm(list);
        }
    }

    /** Answers the open confirm; the OK of an OK/Cancel box comes to the plugins as Yes, as the host gives it. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener callBack = confirm;
        confirm = null;
        confirmMessage = null;
        if (callBack == null) {
            // a box that only informs: no plugin hears the answer
            return;
        }
        boolean okIsYes = result == MessageBoxResult.OK && confirmOptions == MessageBoxOptions.OKCancel;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBack.getCallBackId(), okIsYes ? MessageBoxResult.Yes : result);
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

    /**
     * The view as text: custom params, fields, entry rows, changed controls, notifications, confirm,
     * opened forms.
     */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + parameter.getFormId() + " (" + pageId + ")");
        if (parameter.getOpenStyle().getTargetKey() != null) {
            out.append(" in ").append(parameter.getOpenStyle().getTargetKey());
        }
        if (!parameter.getCustomParams().isEmpty()) {
            out.append(' ').append(parameter.getCustomParams());
        }
        out.append('\n');
        if (!parameter.getCustomParams().isEmpty()) {
            out.append("params: ").append(parameter.getCustomParams()).append('\n');
        }
        screenData(out);
        Map<String, Control> shown = new LinkedHashMap<>(runtimeControls);
        controls.forEach(shown::putIfAbsent);
        shown.forEach((key, control) -> {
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
        if (closed) {
            out.append("closed, returned: ").append(returnData).append('\n');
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

    /** The new data's default values that the metadata gives: "today" is the current date, "currentorg" the current user's main org. */
    private void setDefaults() {
        JSONObject defaults = meta.getJSONObject("defaults");
        if (defaults != null) {
            Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
            defaults.forEach((key, value) -> model.getDataEntity().set(key, "today".equals(value) ? today
                    : "currentorg".equals(value) ? UserServiceHelper.getUserMainOrgId(UserServiceHelper.getCurrentUserId())
                    : value));
        }
    }

    /** Opens the forms that the metadata embeds in this form's containers, as its children. */
    private void embedForms() {
        JSONObject embedded = meta.getJSONObject("embedded");
        if (embedded != null) {
            embedded.forEach((container, formId) -> {
                FormShowParameter child = new FormShowParameter();
                child.setFormId((String) formId);
                child.getOpenStyle().setShowType(ShowType.InContainer);
                child.getOpenStyle().setTargetKey(container);
                showForm(child);
            });
        }
    }

    // ---- controls that plugins add ----

    private final Map<String, String> customTypes = new HashMap<>();
    private final Map<String, Control> runtimeControls = new LinkedHashMap<>();

    /** Control metadata from loadCustomControlMetas joins the form's: its keys get their control types. */
    @SuppressWarnings("unchecked")
    private void addCustomControls(Map<String, Object> item) {
        if (item.get("type") != null) {
            customTypes.put((String) item.get("key"), (String) item.get("type"));
        }
        Object items = item.get("items");
        if (items != null) {
            ((List<Map<String, Object>>) items).forEach(this::addCustomControls);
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
        plugins.forEach(p -> p.initImportData(new InitImportDataEventArgs(this)));
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, sourceData);
        try {
            plugins.forEach(p -> p.beforeImportData(before));
        } catch (KDBizException e) {
            notifications.add("import refused: " + e.getMessage());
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

    /**
     * The plugins may hand in their own control for a key, as the host asks them each time it makes
     * one; what the client shows of that key stays.
     */
    private Control onGetControl(String key, Control control) {
        OnGetControlArgs args = new OnGetControlArgs(this, key, control);
        plugins.forEach(p -> p.onGetControl(args));
        if (control != null && args.getControl() != control) {
            args.getControl().getState().putAll(control.getState());
        }
        return args.getControl();
    }

    /** Indexes controls added at run time, and those inside them, so that getControl finds them by key. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            control.setView(this);
            runtimeControls.put(control.getKey(), control);
            controls.remove(control.getKey());
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /** The user's entry row becomes the current row of its entry. */
    private void focusRow(String key, int row) {
        String entry = model.getEntryKey(key);
        if (row >= 0 && entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    private boolean copy;

    /** A stored bill made new data: new ids, and the rows of a tree entry keep their parents. */
    private static void asCopy(DynamicObject data) {
        data.set("id", 0L);
        for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                Map<Object, Object> ids = new HashMap<>();
                DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                rows.forEach(row -> ids.put(row.getPkValue(), Store.newId()));
                for (DynamicObject row : rows) {
                    row.set("id", ids.get(row.getPkValue()));
                    if (row.containsProperty("pid")) {
                        row.set("pid", ids.getOrDefault(row.get("pid"), 0L));
                    }
                }
            }
        }
    }

    /** Clicks a node of a tree control: it becomes the focused node. */
    public void focusTreeNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        tree.getNodes().stream().filter(node -> node.getId().equals(nodeId)).findFirst().ifPresent(tree::focusNode);
    }

    private final List<String> clientCallBacks = new ArrayList<>();

    /** The client calls back once the bound data has reached it, so after afterBindData. */
    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    private void runClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            ClientCallBackEvent e = new ClientCallBackEvent(this, clientCallBacks.remove(0));
            plugins.forEach(p -> p.clientCallBack(e));
        }
    }

    /** Runs an operation: beforeDoOperation, the operation as the metadata declares it, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject operations = meta.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(operateKey);
        FormOperate operate = "save".equals(type) ? new Save(operateKey, option)
                : "donothing".equals(type) ? new Donothing(operateKey, option)
                : "modify".equals(type) ? new Modify(operateKey, option) : new FormOperate(operateKey, option);
        lastOperation = operate;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        operate(type == null ? "" : type, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * The operation's own work: a form's "save" writes its data; "disable" clears its enable flag
     * and saves it; "copy" makes it a new bill, which the plugins hear of in afterCopyData; a
     * "refresh" builds a form without a bill of its own again: new controls and data, then bound.
     */
    protected void operate(String type, OperationResult result) {
        if ("save".equals(type)) {
            Store.save(model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        } else if ("disable".equals(type)) {
            model.getDataEntity().set("enable", "0");
            Store.save(model.getDataEntity());
        } else if ("copy".equals(type)) {
            asCopy(model.getDataEntity());
            plugins.forEach(p -> p.afterCopyData(new EventObject(this)));
            updateView();
        } else if ("refresh".equals(type)) {
            controls.clear();
            model.setDataEntity(new DynamicObject(model.getDataEntityType()));
            EventObject e = new EventObject(this);
            plugins.forEach(p -> p.registerListener(e));
            plugins.forEach(p -> p.afterCreateNewData(e));
            updateView();
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack) {
        showConfirm(detail == null ? message : message + " " + detail, options, callBack);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        notifications.add("message: " + message + " " + detail);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        showSuccessNotification(message);
    }

    /** The callback of a picker list: the ids of the rows picked go on to the given action. */
    protected static CloseCallBack pickedIds(String actionId, Consumer<List<Object>> action) {
        return new CloseCallBack(new IFormPlugin() {
            @Override
            public void setView(IFormView view) {
            }

            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                List<Object> ids = new ArrayList<>();
                ((ListSelectedRowCollection) e.getReturnData()).forEach(r -> ids.add(r.getPrimaryKeyValue()));
                action.accept(ids);
            }
        }, actionId);
    }

    /** Clicks the hyperlink of a grid field on a row. */
    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        EntryGrid grid = getControl(gridKey);
        grid.hyperLinkClick(fieldName, row);
    }

    private static FormView main;

    /** The host's main window: a page whose tab containers list the application and its pages. */
    @Override
    public IFormView getMainView() {
        if (main == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("main");
            main = new FormView(parameter, null,
                    JSONObject.parseObject("{\"controls\": {\"tabap\": \"Tab\", \"_submaintab_\": \"Tab\"}}"));
            OPEN_VIEWS.put(main.pageId, main);
        }
        return main;
    }

    /** An open view of the process by its page id. */
    public static FormView findView(String pageId) {
        return OPEN_VIEWS.get(pageId);
    }

    /** The page ids of the open views shown in main tabs. */
    public static List<String> getMainTabPageIds() {
        List<String> ids = new ArrayList<>();
        OPEN_VIEWS.forEach((id, view) -> {
            if (view != main && view.parameter.getOpenStyle().getShowType() == ShowType.MainNewTabPage) {
                ids.add(id);
            }
        });
        return ids;
    }
}
