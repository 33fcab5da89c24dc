/*
 * Holds two static helpers for home page cards. The first walks the whole org tree of a checkout
 * plan and loads the released checkout flow details for those orgs, and for day checks only those
 * on the form's date. The second maps checkout flow entry ids to their task status through a
 * direct SQL query on t_fcc_checkflow_det_entry. The helpers share no state.
 */
package kd.fi.fcc.formplugin.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

public class HomePageCardUtil {
    /**
     * 获取某个检查方案下所有子孙机构（含最上级节点）已发布的检查流程数据
     * @param checkoutPlan 检查方案
     * @param view 当前表单的View
     * @return Map<Object, DynamicObject>，key为检查流程id，value为检查流程数据
     */
    public static Map<Object, DynamicObject> getAllCheckFlows(DynamicObject checkoutPlan, IFormView view) {
        //获取当前方案最上级节点
        TreeNode orgTreeNode = WorkBenchTreeUtils.getTreeNode(checkoutPlan.getLong("id"), new HashMap<>(), null);
        //获取该最上级节点的所有子节点，包含子节点的所有子孙节点
        List<TreeNode> allChildrenNode = WorkBenchTreeUtils.getAllChildrenAndSelf(orgTreeNode);
        //收集所有节点的id
        Set<Long> allNodeIds = new HashSet<>(allChildrenNode.size());
        for (TreeNode node : allChildrenNode) {
            // Every node in the tree, including the top node, is turned into a Long id for the
            // "org in" filter below.
            allNodeIds.add(Long.valueOf(node.getId()));
        }
        //获取当前页面过滤的检查方式与检查日期，按日检查时按检查日期过滤
        String checkMethod = (String) view.getModel().getValue("checkmethod");
        // This filter is set only when the form's checkmethod is day_check, and then it matches
        // flowdate against the form's date field. For any other method it remains null in the
        // filter array.
        QFilter flowDateFilter = null;
        if ("day_check".equals(checkMethod)) {
            Date dayDate = (Date) view.getModel().getValue("date");
            flowDateFilter = new QFilter("flowdate", "=", dayDate);
        }
        //根据子孙节点及检查方案获得对应所有机构的检查流程，返回值为一个Map<Object, DynamicObject>，
        //key为检查流程id，value为检查流程数据
        // Keys are checkout flow detail ids. Results cover only flows in released status for this
        // plan and the collected org ids.
        return BusinessDataServiceHelper.loadFromCache("fcc_checkout_flow_detail",
                String.join(",", WorkBenchFormUtils.getFields()),
                new QFilter[] { new QFilter("org", "in", allNodeIds),
                        new QFilter("plan", "=", checkoutPlan.getLong("id")), new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType()), flowDateFilter });
    }

    /**
     * 根据当前流程下所有detailId，获取每个detailId下的任务进度状态
     * @param pretasksId 需要关联的所有detailId
     * @return Map<Long, String>，key为detailId，value为当前detailId任务进度状态
     */
    public static Map<Long, String> getTaskStatus(List<Long> pretasksId){
        // The map is returned empty, and no query is run, when the input list is null or empty.
        // This also keeps the SQL from ever getting an empty "IN ()" clause.
        Map<Long, String> taskStatus = new HashMap<>(5);
        if (null == pretasksId || pretasksId.isEmpty()) {
            return taskStatus;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        for(Long id: pretasksId){
            stringBuilder.append(id).append(",");
        }
        // This removes the trailing comma, e.g. ids [5, 9] build "(5,9," and then become "(5,9)".
        stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
        String sql = "SELECT fentryid,ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN " + stringBuilder;
        try (DataSet statusDataSet = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
            for (Row data : statusDataSet) {
                // Rows with a null status are skipped, so an id that is missing from the result means
                // it has no status or no row. Ids repeated in the input produce one key only.
                if (null != data.get(1)) {
                    // Column 0 is fentryid, cast to Long, and column 1 is ftaskstatus, cast to String,
                    // as in the select list.
                    taskStatus.put((Long) data.get(0), (String) data.get(1));
                }
            }
        }
        return taskStatus;
    }
}
