/*
 * Adds a recount action to the checkout plan list. Clicking "tblrecount" with exactly one plan
 * selected takes a distributed lock keyed by the plan id. It then reloads every flow detail of
 * that plan with flowstatus "3" and recounts the tasks in status "c", "d" and "e", skipping tasks
 * of type "1". The totals go to t_fcc_checkflow_detail, and per-business-system counts go to
 * t_fcc_checkflow_det_num, through direct SQL updates. A second click on the same plan while a
 * recount runs is refused with a notification.
 */
package kd.fi.fcc.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 结账计划列表插件
 * 重新统计结账流程数
 */
public class CheckoutPlanListReCountPlugin extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The selection is read on every toolbar click, but it is used only for the recount item.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if ("tblrecount".equals(itemKey)) {
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutPlanListReCountPlugin_1", "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // More than one selected plan is rejected, so the lock and recount always cover one
            // plan id.
            if (CheckoutPlanListPlugin.isMultiSelect(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择多个结账计划，请重新选择数据。", "CheckoutPlanListReCountPlugin_2", "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                ListSelectedRow selectedRow = selectedRows.get(0);
                Object checkPlanId = selectedRow.getPrimaryKeyValue();
                // The lock name is built from the plan id, e.g. plan 1001 gives "fcc_1001", so
                // different plans can be recounted at the same time.
                DLock dlock = DLock.create("fcc_" + checkPlanId, "key").fastMode();
                if (!dlock.tryLock()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前结账计划正在重新计算。", "CheckoutPlanListReCountPlugin_3", "fi-fcc-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // The unlock in finally also runs when the update throws; the success notice
                // appears only when no exception occurs.
                try {
                    // The returned flow count is not used here.
                    this.updateCheckFlowsNum(checkPlanId);
                    this.getView().showSuccessNotification(ResManager.loadKDString("当前结账计划下的结账流程已重新计算。", "CheckoutPlanListReCountPlugin_4", "fi-fcc-formplugin", new Object[0]));
                }finally {
                    dlock.unlock();
                }
            }
        }
    }

    /**
     * 重新统计结账计划下已发布结账流程的任务数
     */
    private int updateCheckFlowsNum(Object checkPlanId) {
        QFilter planIdFilter = new QFilter("plan.id", "=", checkPlanId);
        QFilter statusFilter = new QFilter("flowstatus", "=", "3");
        // Only flow details of this plan whose flowstatus is "3" are recounted; details in other
        // statuses keep their stored numbers.
        DynamicObject[] checkFlowDts = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "taskentry.tasknumber,taskentry.taskstatus", new QFilter[]{planIdFilter,statusFilter});

        // 循环重新统计
        for (DynamicObject checkFlowDt : checkFlowDts) {
            // The totals restart at zero for each flow, so each flow's row is overwritten with
            // counts for that flow alone.
            int successnum = 0;
            int failednum = 0;
            int warnnum = 0;

            // Maps a business system id to its three counters within the current flow.
            Map<Long, Map<String, Integer>> bizsystemTotasknum = new HashMap<>(12);

            final DynamicObjectCollection taskentry = checkFlowDt.getDynamicObjectCollection("taskentry");
            for (DynamicObject task : taskentry) {
                String taskType = task.getString("tasknumber.tasktype");
                // Tasks of type "1" are counted neither in the totals nor per system.
                if ("1".equals(taskType)) {
                    continue;
                }
                Long bizsystemId = task.getDynamicObject("tasknumber").getLong("bizsystem.id");
                // Seeding zeros before the status check means a system whose tasks are all in
                // other statuses still has all three columns written as 0 below.
                if (!bizsystemTotasknum.containsKey(bizsystemId)) {
                    Map<String, Integer> modelMap = new HashMap<>(3);
                    modelMap.put("successnum", 0);
                    modelMap.put("failednum", 0);
                    modelMap.put("warnnum", 0);
                    bizsystemTotasknum.put(bizsystemId, modelMap);
                }
                String taskstatus = task.getString("taskstatus");
                // Example: entries with statuses c, c, d and a give success 2, failed 1, warn 0;
                // any other status is ignored.
                switch (taskstatus) {
                    case "c":
                        successnum += 1;
                        putNumInModelMap(bizsystemId, bizsystemTotasknum, "successnum");
                        break;
                    case "d":
                        failednum += 1;
                        putNumInModelMap(bizsystemId, bizsystemTotasknum, "failednum");
                        break;
                    case "e":
                        warnnum += 1;
                        putNumInModelMap(bizsystemId, bizsystemTotasknum, "warnnum");
                        break;
                    default:
                        break;
                }
            }
            Long checkFlowId = checkFlowDt.getLong("id");
            // 拼接SQL
            String sql1 = "UPDATE t_fcc_checkflow_detail SET fsuccessnum = ? WHERE fid=?;";
            String sql2 = "UPDATE t_fcc_checkflow_detail SET ffailednum = ? WHERE fid=?;";
            String sql3 = "UPDATE t_fcc_checkflow_detail SET fwarnnum = ? WHERE fid=?;";
            // 执行SQL
            DB.update(DBRoute.of("fi"), sql1, new Object[]{successnum, checkFlowId});
            DB.update(DBRoute.of("fi"), sql2, new Object[]{failednum, checkFlowId});
            DB.update(DBRoute.of("fi"), sql3, new Object[]{warnnum, checkFlowId});

            for (Map.Entry<Long, Map<String, Integer>> mapEntry : bizsystemTotasknum.entrySet()) {
                Long bizsystemId = mapEntry.getKey();
                Map<String, Integer> numFieldMap = mapEntry.getValue();
                for (Map.Entry<String, Integer> numFieldEntry : numFieldMap.entrySet()) {
                    String numField = numFieldEntry.getKey();
                    int num = numFieldEntry.getValue();
                    // 拼接SQL
                    String sql4 = "UPDATE t_fcc_checkflow_det_num SET fbiz"+numField +" =  ? WHERE fid = ? AND fbizsystemtype = ?;";
                    // 执行SQL
                    DB.update(DBRoute.of("fi"), sql4, new Object[]{num, checkFlowId,bizsystemId});
                }
            }
        }

        // Number of flow details that were recounted.
        return checkFlowDts.length;
    }

    /**
     * 添加数据到分录临时数据结构列表中
     * @param bizsystemId   业务系统id
     * @param bizsystemTotasknum    临时分录数据结构
     * @param numType   操作数据的key
     */
    private void putNumInModelMap(Long bizsystemId, Map<Long, Map<String, Integer>> bizsystemTotasknum, String numType) {
        // With the seeding done by updateCheckFlowsNum, the key is always present for calls from
        // that method, so the first branch increments an existing counter.
        if (bizsystemTotasknum.containsKey(bizsystemId)) {
            bizsystemTotasknum.get(bizsystemId).put(numType, bizsystemTotasknum.get(bizsystemId).get(numType) + 1);
        } else {
            Map<String, Integer> modelMap = new HashMap<>(3);
            modelMap.put("successnum", 0);
            modelMap.put("failednum", 0);
            modelMap.put("warnnum", 0);
            modelMap.put(numType, 1);
            bizsystemTotasknum.put(bizsystemId, modelMap);
        }
    }
}
