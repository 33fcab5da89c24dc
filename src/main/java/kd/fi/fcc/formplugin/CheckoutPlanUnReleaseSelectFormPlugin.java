/*
 * Fills a selection grid with the released checkout flows of the plan passed in the "plan" custom
 * parameter and returns the chosen flow ids to the parent. A first query lists the released flows.
 * A second query, on the same filter narrowed to task entries in DOING status, counts the
 * in-progress tasks per flow, leaving out task-set tasks. Each flow becomes one grid row whose
 * started count adds success, failed, warning and in-progress tasks, and whose not-started count
 * is the task total minus that sum. Pressing "btnok" sends the selected rows' flow ids to the
 * parent and closes the form.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

public class CheckoutPlanUnReleaseSelectFormPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The parameter must be passed as a Long, or this assignment fails.
        Long planId = showParameter.getCustomParam("plan");

        QFilter qFilter = new QFilter("plan", "=", planId);
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        try (DataSet flows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                "id,org,flowstatus,releaseuser,releasetime,tasknum,successnum,failednum,warnnum", qFilter.toArray(), "id")) {

            Map<Long, Integer> doingNumByFlow = new HashMap<>(16);
            // The same filter object is narrowed here for the second query, which yields one row per
            // flow and DOING entry.
            qFilter.and("taskentry.taskstatus", "=", TaskStatusEnum.DOING.getType());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                    "id,org,flowstatus,releaseuser,releasetime,tasknum,successnum,failednum,warnnum,taskentry.tasknumber,taskentry.taskstatus", qFilter.toArray(), "id")) {
                // Example: flow 10 with three DOING entries, one of them a task set, ends with 10 mapped
                // to 2.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long flowId = row.getLong("id");
                    Long taskId = row.getLong("taskentry.tasknumber");
                    // The task is loaded from cache once per entry row to read its type.
                    DynamicObject checkoutTask = BusinessDataServiceHelper.loadSingleFromCache(taskId, "fcc_checkout_task");
                    if (!TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                        if (doingNumByFlow.containsKey(flowId)) {
                            doingNumByFlow.put(flowId, doingNumByFlow.get(flowId) + 1);
                        } else {
                            doingNumByFlow.put(flowId, 1);
                        }
                    }
                }
            }

            while (flows.hasNext()) {
                Row flow = flows.next();
                Long orgId = flow.getLong("org");
                Long flowId = flow.getLong("id");
                String flowStatus = flow.getString("flowstatus");
                Long releaseUser = flow.getLong("releaseuser");
                Date releaseTime = flow.getDate("releasetime");
                int taskNum = flow.getInteger("tasknum");
                int successNum = flow.getInteger("successnum");
                int failedNum = flow.getInteger("failednum");
                int warnNum = flow.getInteger("warnnum");
                // A flow with no DOING entries counts 0 in progress.
                Integer doingNum = 0;
                if (doingNumByFlow.containsKey(flowId)) {
                    doingNum = doingNumByFlow.get(flowId);
                }
                // Example: success 3, failed 1, warn 0 and doing 2 give 6 started; with tasknum 10,
                // notstartcount is 4.
                int startedCount = successNum + failedNum + warnNum + doingNum;

                // Rows are appended in the id order of the first query.
                int row = getModel().createNewEntryRow(ENTRY_ENTITY);
                getModel().setValue("org", orgId, row);
                getModel().setValue("flowstatus", flowStatus, row);
                getModel().setValue("releaseuser", releaseUser, row);
                getModel().setValue("releasetime", releaseTime, row);
                getModel().setValue("tasknum", taskNum, row);
                getModel().setValue("startedcount", startedCount, row);
                getModel().setValue("notstartcount", taskNum - startedCount, row);
                // The flow id is stored on the row so click can map a selected grid index back to its
                // flow.
                getModel().setValue("flowid", flowId, row);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected, the form stays open and returns nothing.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "CheckoutFlowPreTaskSelectFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
                return;
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<Long> selectedIds = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                // Selected indexes refer to positions in the entry collection, which matches the
                // row order created above.
                DynamicObject flow = entryEntity.get(selectRow);
                long flowId = flow.getLong("flowid");
                selectedIds.add(flowId);
            }

            // The parent receives a List<Long> in the order of the selected rows.
            this.getView().returnDataToParent(selectedIds);
            this.getView().close();
        }
    }
}
