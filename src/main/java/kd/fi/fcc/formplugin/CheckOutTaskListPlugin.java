/*
 * Guards the new and modify toolbar buttons of a checkout task list. Before either click runs, it
 * checks how many list rows are selected and cancels the click with a tip when the selection is
 * not allowed. Otherwise it writes the selected task's id, business system and group, or a modify
 * flag, into the view's page cache. beforeItemClick only dispatches by item key; each check reads
 * the rows it is given and, for adding, the tree's focused node.
 */
package kd.fi.fcc.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * 核算任务定义列表插件
 */
public class CheckOutTaskListPlugin extends AbstractListPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemkey = evt.getItemKey();
        // The selection is read once here and passed to whichever check runs, so the check sees
        // the rows selected at click time.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Item keys other than these two pass through unchecked; the modify key is compared
        // exactly as tblmodifty.
        if ("tblnew".equals(itemkey)) {
            //校验卡片列表选择状态
            this.addTaskCheck(evt, selectedRows);
        } else if ("tblmodifty".equals(itemkey)) {
            this.modifyTaskCheck(evt, selectedRows);
        }
    }

    /**
     * 新增任务前校验
     */
    private void addTaskCheck(BeforeItemClickEvent evt, final ListSelectedRowCollection selectedRows) {
        // More than one selected row cancels the click; a null collection is treated like an empty
        // selection.
        if (null != selectedRows && selectedRows.size() > 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持多条任务执行新增操作。", "CheckOutTaskListPlugin_1", "fi-fcc-formplugin", new Object[0])));
            evt.setCancel(true);
            return;
        } else {
            TreeView treeView = this.getView().getControl("treeview");
            // The focused tree node decides whether adding is allowed: only a node with a
            // non-blank parentid passes, and any other node cancels with the source-system tip
            // below.
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            Object parent = focusNode.get("parentid");
            if (null != parent && !StringUtils.isBlank(parent)) {
                if (null != selectedRows && selectedRows.size() == 1) {
                    final ListSelectedRow listSelectedRow = selectedRows.get(0);
                    final Long rowId = (Long)listSelectedRow.getPrimaryKeyValue();
                    Long bizSystemId = null;
                    Long sourceSystemId = null;
                    // With exactly one row selected, the task is reloaded by its id with only the
                    // fields this check reads.
                    DynamicObject task = BusinessDataServiceHelper.loadSingle("fcc_checkout_task", "tasktype,virtualtask.id,bizsystem,group", new QFilter[]{new QFilter("id", "=", rowId)});
                    String taskType = task.getString("tasktype");
                    // Program and manual tasks cancel the click; any other type records its own id
                    // as parentid plus its business system and group ids.
                    if (!StringUtils.equals(TaskTypeEnum.PROGRAM_TASK.getType(), taskType) && !StringUtils.equals(TaskTypeEnum.MANUAL_TASKS.getType(), taskType)) {
                        final DynamicObject bizSystem = (DynamicObject)task.get("bizsystem");
                        bizSystemId = bizSystem != null ? bizSystem.getLong("id") : null;
                        final DynamicObject sourceSystem = (DynamicObject)task.get("group");
                        sourceSystemId = sourceSystem != null ? sourceSystem.getLong("id") : null;
                        this.getView().getPageCache().put("parentid", String.valueOf(rowId));
                        // String.valueOf on a null id stores the text "null" rather than leaving
                        // the key out.
                        this.getView().getPageCache().put("bizsystem", String.valueOf(bizSystemId));
                        this.getView().getPageCache().put("group", String.valueOf(sourceSystemId));
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("程序任务/手工任务不支持执行新增操作。", "CheckOutTaskListPlugin_3", "fi-fcc-formplugin", new Object[0])));
                        evt.setCancel(true);
                        return;
                    }
                }
                // With nothing selected, a parentid left by an earlier click is removed, while
                // bizsystem and group keep their old values.
                if (null == selectedRows || selectedRows.size() == 0) {
                    this.getView().getPageCache().remove("parentid");
                }
                return;
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择来源系统。", "CheckOutTaskListPlugin_2", "fi-fcc-formplugin", new Object[0])));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 修改任务前校验
     */
    private void modifyTaskCheck(BeforeItemClickEvent evt, final ListSelectedRowCollection selectedRows) {
        // Same multi-row rule as adding, with its own tip.
        if (null != selectedRows && selectedRows.size() > 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持批量修改，请重新选择数据。", "CheckOutTaskListPlugin_4", "fi-fcc-formplugin", new Object[0])));
            evt.setCancel(true);
            return;
        }
        // Only a single selection sets isModify; with no selection nothing is written and the
        // click goes ahead, and the flag is never cleared here.
        if (null != selectedRows && selectedRows.size() == 1) {
            this.getView().getPageCache().put("isModify", "true");
        }
    }

}
