/*
 * Part of the host platform stand-in: a list view of a bill's rows. Its plugins come from the
 * bill's metadata (listPlugins); the rows pass the show parameter's filters and those that each
 * list plugin adds in setFilter. The user may select rows, whose ids the plugins read, or pick
 * them in a picker list. A bill's metadata may name its list form (listForm) and the entity of the
 * groups in a tree list (listTree). A plugin may put in its own data provider. The filter panel
 * has a column a field of the bill (a basedata field as "field.id"): the plugins set its default
 * values, which then filter the rows, until the user picks others in a column's F7; the columns
 * that the metadata names under "filterColumns" are common columns with options. The list model
 * keeps whether the default ordering is on. An operation
 * on a list acts on the selected rows as its metadata declares: "refresh", "copy" (the first row
 * opened as a new bill), "new" and "modify" (an empty bill, or the one selected row, opened as a
 * child), "status:FIELD:VALUE" (the field set and the bill saved).
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class ListView extends FormView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(FormShowParameter parameter, FormView parent, JSONObject meta) {
        super(parameter, parent, meta);
        if (meta.containsKey("listForm")) {
            parameter.setFormId(meta.getString("listForm"));
        }
    }

    @Override
    protected void start() {
        if (meta.containsKey("listTree")) {
            // a tree list: the tree of the groups (an entity's rows) under one root node
            TreeView tree = getControl("treeview");
            TreeNode root = new TreeNode("", "0", "all");
            tree.addNode(root);
            tree.focusNode(root);
            Store.loadAll(meta.getString("listTree")).forEach(group ->
                    tree.addNode(new TreeNode("0", String.valueOf(group.getPkValue()), group.getString("name"))));
        }
        List<String> common = meta.getJSONArray("filterColumns") == null ? List.of()
                : meta.getJSONArray("filterColumns").toJavaList(String.class);
        for (DynamicProperty property : Meta.entity(getBillFormId()).getProperties()) {
            String field = "basedata".equals(property.getKind()) ? property.getName() + ".id" : property.getName();
            filterColumns.put(field, common.contains(field) ? commonFilterColumn(field) : new FilterColumn(filterContext, field));
        }
        super.start();
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this);
        listPlugins(p -> p.beforeCreateListColumns(columns));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listPlugins(p -> p.beforeCreateListDataProvider(args));
        if (args.getListDataProvider() != null) {
            provider = args.getListDataProvider();
        }
        initFilter();
        refresh();
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** Reads the list's rows again with the filters that the plugins set. */
    public void refresh() {
        ListShowParameter listParameter = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        if (listParameter.getLinkQueryPkIdCollection() != null) {
            filters.add(new QFilter("id", "in", listParameter.getLinkQueryPkIdCollection()));
        }
        filterContext.getControlFilters().getFilters().forEach((field, value) -> filters.add(new QFilter(field, "in", value.getValue())));
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        provider.setQuery(getBillFormId(), filters.toArray(new QFilter[0]));
        rows = provider.getData(0, Integer.MAX_VALUE);
        selectedRows.clear();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects rows of the list by their places in it. */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            selectedRows.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
    }

    /** Picks rows in a picker list: they go back to the parent, and the list closes. */
    public void pick(int... indexes) {
        selectRows(indexes);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selectedRows);
        returnDataToParent(picked);
        close();
    }

    @Override
    protected void screenData(StringBuilder out) {
        out.append("list ").append(getBillFormId()).append(": ").append(rows.size()).append(" rows\n");
        for (int i = 0; i < rows.size(); i++) {
            out.append("  ").append(i).append(": ").append(text(rows.get(i))).append('\n');
        }
        if (!filterContext.getControlFilters().getFilters().isEmpty()) {
            out.append("filter:");
            filterContext.getControlFilters().getFilters().forEach((field, value) -> out.append(' ').append(field).append('=').append(value.getValue()));
            out.append('\n');
        }
        if (!selectedRows.isEmpty()) {
            List<Object> ids = new ArrayList<>();
            selectedRows.forEach(row -> ids.add(row.getPrimaryKeyValue()));
            out.append("selected: ").append(ids).append('\n');
        }
        filterColumns.values().stream().filter(column -> column instanceof CommonFilterColumn).forEach(column ->
                out.append("filter ").append(column.getFieldName()).append(" options ")
                        .append(((CommonFilterColumn) column).getComboItems()).append('\n'));
    }

    private boolean defaultOrder = true;

    public IListModel getListModel() {
        return new IListModel() {
            @Override
            public void setDefaultOrder(boolean order) {
                defaultOrder = order;
            }

            @Override
            public boolean isDefaultOrder() {
                return defaultOrder;
            }
        };
    }

    /**
     * A common column of the filter panel, which the bill's metadata names under "filterColumns"
     * ("org.id"): it offers the objects of the entity its field points to, and the list plugins
     * may change them.
     */
    private CommonFilterColumn commonFilterColumn(String field) {
        CommonFilterColumn column = new CommonFilterColumn(filterContext, field);
        for (DynamicObject object : Query.load(Meta.entity(getBillFormId()).getProperty(field.split("\\.")[0]).getRefEntity(), null, null)) {
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(object.getPkValue()));
            item.setCaption(new LocaleString(object.getString("name")));
            column.getComboItems().add(item);
        }
        return column;
    }

    public Map<String, FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    private ListDataProvider provider = new ListDataProvider();
    private final FilterContext filterContext = new FilterContext();
    private final Map<String, FilterColumn> filterColumns = new LinkedHashMap<>();
    private BillList billList;
    private Toolbar toolbar;
    private ListSelectedRow currentRow;

    private void listPlugins(Consumer<AbstractListPlugin> event) {
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        }
    }

    /** The list control and the list's toolbar, whose item clicks every plugin hears. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if ("billlistap".equals(key) && billList == null) {
            billList = new BillList();
            billList.setKey(key);
            billList.setView(this);
        } else if ("toolbarap".equals(key) && toolbar == null) {
            toolbar = new Toolbar();
            toolbar.setKey(key);
            toolbar.setView(this);
            getPlugins().forEach(p -> toolbar.addItemClickListener((ItemClickListener) p));
        }
        return "billlistap".equals(key) ? (T) billList : "toolbarap".equals(key) ? (T) toolbar : super.getControl(key);
    }

    /** The row whose hyperlink was clicked last. */
    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    /** Clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        currentRow = new ListSelectedRow(rows.get(row).getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName);
        listPlugins(p -> p.billListHyperLinkClick(args));
    }

    /** The plugins set the filter panel up; columns the user has not set take their default values. */
    private void initFilter() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        listPlugins(p -> p.filterContainerInit(args));
        Map<String, ControlFilter> values = filterContext.getControlFilters().getFilters();
        filterColumns.forEach((field, column) -> {
            if (!values.containsKey(field) && !column.getDefaultValues().isEmpty()) {
                values.put(field, new ControlFilter(column.getDefaultValues()));
            }
        });
    }

    /**
     * Opens the F7 picker of a filter panel field, or of its column header filter; the rows picked
     * become the field's filter values and the list is read again.
     */
    public void filterF7(String fieldName, boolean columnFilter) {
        DynamicProperty property = Meta.entity(getBillFormId()).getProperty(fieldName.replace(".id", ""));
        ListShowParameter list = ShowFormHelper.createShowListForm(property.getRefEntity(), true);
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        if (columnFilter) {
            SetFilterEvent e = new SetFilterEvent(this, filters, fieldName);
            listPlugins(p -> p.filterColumnSetFilter(e));
        } else {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, list);
            listPlugins(p -> p.filterContainerBeforeF7Select(e));
            filters.addAll(e.getCustomQFilters());
        }
        list.setCloseCallBack(pickedIds(fieldName, ids -> {
            filterContext.getControlFilters().getFilters().put(fieldName, new ControlFilter(ids));
            initFilter();
            refresh();
        }));
        showForm(list);
    }

    @Override
    protected void operate(String type, OperationResult result) {
        if ("refresh".equals(type)) {
            refresh();
        } else if ("copy".equals(type) && !selectedRows.isEmpty()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(selectedRows.get(0).getPrimaryKeyValue());
            bill.setCustomParam("iscopy", true);
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
            listPlugins(p -> p.beforeShowBill(e));
            showForm(bill);
        } else if ("new".equals(type) || "modify".equals(type) && selectedRows.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            if ("modify".equals(type)) {
                bill.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                bill.setStatus(OperationStatus.EDIT);
            }
            showForm(bill);
        } else if (type.startsWith("status:")) {
            String[] fieldAndValue = type.split(":");
            for (ListSelectedRow row : selectedRows) {
                DynamicObject bill = Store.loadById(getBillFormId(), row.getPrimaryKeyValue());
                bill.set(fieldAndValue[1], fieldAndValue[2]);
                Store.save(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        }
    }

    /** Opens the bill of a list row (a new bill for -1) in the bill's form, a child of the list. */
    public FormView edit(int index) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        if (index >= 0) {
            bill.setPkId(rows.get(index).getPkValue());
            bill.setStatus(OperationStatus.EDIT);
        }
        showForm(bill);
        return getChildren().get(getChildren().size() - 1);
    }
}
