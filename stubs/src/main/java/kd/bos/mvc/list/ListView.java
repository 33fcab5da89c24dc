/*
 * Part of the host platform stand-in: a list view of a bill's rows. Its plugins come from the
 * bill's metadata (listPlugins); the rows pass the show parameter's filters and those that each
 * list plugin adds in setFilter. The user may select rows, whose ids the plugins read, or pick
 * them in a picker list.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;

public class ListView extends FormView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(FormShowParameter parameter, FormView parent, JSONObject meta) {
        super(parameter, parent, meta);
    }

    @Override
    protected void start() {
        super.start();
        initFilterContainer();
        refresh();
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** Reads the list's rows again with the filters that the plugins set. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filterValues.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        rows = Query.load(getBillFormId(), filters.toArray(new QFilter[0]), null);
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
        if (!selectedRows.isEmpty()) {
            List<Object> ids = new ArrayList<>();
            selectedRows.forEach(row -> ids.add(row.getPrimaryKeyValue()));
            out.append("selected: ").append(ids).append('\n');
        }
        for (FilterColumn column : filterColumns) {
            out.append("filter ").append(column.getFieldName()).append(" = ").append(filterValues.get(column.getFieldName()))
                    .append(", options ").append(((CommonFilterColumn) column).getComboItems()).append('\n');
        }
    }

    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, Object> filterValues = new LinkedHashMap<>();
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
     * The filter container's common columns, which the bill's metadata names under
     * "filterColumns" ("org.id"): each offers the objects of the entity its field points to, and
     * the list plugins may change them.
     */
    private void initFilterContainer() {
        List<String> fields = meta.getJSONArray("filterColumns") == null ? List.of()
                : meta.getJSONArray("filterColumns").toJavaList(String.class);
        for (String field : fields) {
            CommonFilterColumn column = new CommonFilterColumn(field);
            for (DynamicObject object : Query.load(refEntity(field), null, null)) {
                ComboItem item = new ComboItem();
                item.setValue(String.valueOf(object.getPkValue()));
                item.setCaption(new LocaleString(object.getString("name")));
                column.getComboItems().add(item);
            }
            filterColumns.add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        getPlugins().stream().filter(p -> p instanceof AbstractListPlugin)
                .forEach(p -> ((AbstractListPlugin) p).filterContainerInit(args));
    }

    private String refEntity(String field) {
        return Meta.entity(getBillFormId()).getProperty(field.split("\\.")[0]).getRefEntity();
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The user chooses a value of a filter column (null clears it); the list is read again. */
    public void setFilterValue(String field, Object value) {
        if (value == null) {
            filterValues.remove(field);
        } else {
            filterValues.put(field, value);
        }
        refresh();
    }

    /** The user opens the F7 picker of a filter column; the picked row becomes its value. */
    public void filterF7(String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(field);
        getPlugins().stream().filter(p -> p instanceof AbstractListPlugin)
                .forEach(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(e));
        ListShowParameter list = ShowFormHelper.createShowListForm(refEntity(field), false);
        list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        list.setCloseCallBack(new CloseCallBack(new IFormPlugin() {
            @Override
            public void setView(IFormView view) {
            }

            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                setFilterValue(field, ((ListSelectedRowCollection) event.getReturnData()).get(0).getPrimaryKeyValue());
            }
        }, field));
        showForm(list);
    }

    /** The user opens the bill of a row. */
    public void openRow(int index) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(rows.get(index).getPkValue());
        bill.setStatus(OperationStatus.VIEW);
        showForm(bill);
    }
}
