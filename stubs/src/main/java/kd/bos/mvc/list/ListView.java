/*
 * Part of the host platform stand-in: a list view of a bill's rows. Its plugins come from the
 * bill's metadata (listPlugins); the rows pass the show parameter's filters and those that each
 * list plugin adds in setFilter. The user may select rows, whose ids the plugins read, or pick
 * them in a picker list.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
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
        refresh();
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** Reads the list's rows again with the filters that the plugins set. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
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
    }

    /** The refresh operation, when no plugin cancels it, reads the rows again. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = super.invokeOperation(operateKey);
        if ("refresh".equals(operateKey) && result.isSuccess()) {
            refresh();
        }
        return result;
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
