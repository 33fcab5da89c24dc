/*
 * Part of the host platform stand-in: a list view of a bill's rows. Its plugins come from the
 * bill's metadata (listPlugins); the rows pass the show parameter's filters and those that each
 * list plugin adds in setFilter. The user may select rows, whose ids the plugins read, or pick
 * them in a picker list. A bill's metadata may name its list form (listForm) and the entity of the
 * groups in a tree list (listTree); the plugins hear the list toolbar (toolbarap).
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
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
        Toolbar toolbar = getControl("toolbarap");
        if (toolbar != null) {
            // the list's toolbar tells every plugin of the list
            getPlugins().forEach(plugin -> toolbar.addItemClickListener((ItemClickListener) plugin));
        }
        if (meta.containsKey("listTree")) {
            // a tree list: the tree of the groups (an entity's rows) under one root node
            TreeView tree = getControl("treeview");
            TreeNode root = new TreeNode("", "0", "all");
            tree.addNode(root);
            tree.focusNode(root);
            Store.loadAll(meta.getString("listTree")).forEach(group ->
                    tree.addNode(new TreeNode("0", String.valueOf(group.getPkValue()), group.getString("name"))));
            tree.getState().put("nodes", tree.getNodes().stream().map(node -> node.getId() + " " + node.getText()).toList().toString());
        }
        super.start();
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

    /**
     * Runs an operation of the list: a refresh that no plugin cancels reads the rows again; a new
     * opens an empty bill and a modify the one selected row, as children.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = super.invokeOperation(operateKey);
        JSONObject operations = meta.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(operateKey);
        if ("refresh".equals(operateKey) && result.isSuccess()) {
            refresh();
        } else if (result.isSuccess() && ("new".equals(type) || "modify".equals(type) && selectedRows.size() == 1)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            if ("modify".equals(type)) {
                bill.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                bill.setStatus(OperationStatus.EDIT);
            }
            showForm(bill);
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
