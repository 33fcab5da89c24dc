/*
 * Stand-in for the host platform's list control on a form: the rows of an entity, a page at a
 * time, that pass its query filter parameter and the filters its listeners add (the form's
 * metadata names the entity and the page size under "lists"). The user clicks rows, checking or
 * unchecking them (-1 unchecks the whole page), and turns pages; a selection set by code reaches
 * the client, which answers it with a row click. On a list view it is the list's own control: its
 * selected rows are the list's, and the row whose cell was last clicked.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;

public class BillList extends Control {
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private int page;

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** Reads the rows again from the first page. */
    public void refresh() {
        turnPage(0);
    }

    /** The user turns to a page (from 0): its rows are read, none of them checked. */
    public void turnPage(int page) {
        this.page = page;
        selected.clear();
        JSONObject spec = Meta.file(view.getFormShowParameter().getFormId()).getJSONObject("lists").getJSONObject(key);
        List<QFilter> filters = new ArrayList<>(queryFilterParameter.getQFilters());
        rows = page(Query.load(spec.getString("entity"), filters.toArray(new QFilter[0]), null), spec);
        SetFilterEvent e = new SetFilterEvent(this, filters);
        setFilterListeners.forEach(listener -> listener.setFilter(e));
        rows = page(Query.load(spec.getString("entity"), filters.toArray(new QFilter[0]), null), spec);
        List<String> shown = new ArrayList<>();
        rows.forEach(row -> shown.add(row.getPkValue() + " " + row.getString("name")));
        getState().put("page", page);
        getState().put("rows", shown);
        showSelection();
    }

    private List<DynamicObject> page(List<DynamicObject> all, JSONObject spec) {
        int size = spec.getIntValue("pageSize") > 0 ? spec.getIntValue("pageSize") : Integer.MAX_VALUE;
        int from = (int) Math.min((long) page * size, all.size());
        return new ArrayList<>(all.subList(from, (int) Math.min((long) from + size, all.size())));
    }

    /** The rows of the current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(new ListSelectedRow(rows.get(i).getPkValue(), i));
        }
        return all;
    }

    /** The checked rows of the current page (of a list view, its selected rows). */
    public ListSelectedRowCollection getSelectedRows() {
        if (view instanceof ListView) {
            return ((ListView) view).getSelectedRows();
        }
        ListSelectedRowCollection checked = new ListSelectedRowCollection();
        selected.forEach(i -> checked.add(new ListSelectedRow(rows.get(i).getPkValue(), i)));
        return checked;
    }

    public void clearSelection() {
        selected.clear();
        showSelection();
    }

    /** Checks the rows by code; the client answers with a click on the first of them. */
    public void selectRows(int[] rowKeys) {
        selected.clear();
        for (int rowKey : rowKeys) {
            selected.add(rowKey);
        }
        showSelection();
        fireRowClick(rowKeys.length > 0 ? rowKeys[0] : -1);
    }

    /** The user clicks a row's check box, or (-1) unchecks every row of the page. */
    public void click(int row) {
        if (row < 0) {
            selected.clear();
        } else if (!selected.remove(row)) {
            selected.add(row);
        }
        showSelection();
        fireRowClick(row);
    }

    private void fireRowClick(int row) {
        ListSelectedRow current = row < 0 ? null : new ListSelectedRow(rows.get(row).getPkValue(), row);
        ListRowClickEvent e = new ListRowClickEvent(this, row, current);
        new ArrayList<>(rowClickListeners).forEach(listener -> listener.listRowClick(e));
    }

    private void showSelection() {
        List<Object> ids = new ArrayList<>();
        selected.forEach(i -> ids.add(rows.get(i).getPkValue()));
        getState().put("checked", ids);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) view).getCurrentRow();
    }
}
