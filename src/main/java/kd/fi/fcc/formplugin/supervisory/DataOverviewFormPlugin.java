/*
 * Fills the overview's labels and progress bar, before data binding, for the plan that
 * SupervisoryUtil.getCloseMonthPlan returns. getAllOrgMessage finds the plan's leaf org-structure
 * nodes and queries the released checkout-flow detail rows for those orgs. It counts a row as
 * closed when its task count equals its success count. It returns the counts and the closed rate
 * as Strings, and the task completion rate as an Integer, each keyed by the same constant that
 * names its control, so beforeBindData can cast each value straight into its control.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.formplugin.util.SupervisoryUtil;

/**
 * 监控中心-数据概览
 *
 */
public class DataOverviewFormPlugin extends AbstractFormPlugin {

    private static String CLOSEORGNUM = "closeorgnum";
    private static String NOTCLOSEORGNUM = "notcloseorgnum";
    private static String CLOSEORGRATE = "closeorgrate";
    private static String TOTALTASKNUM = "totaltasknum";
    private static String TASKRATE = "taskrate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(this.getView());
        // With no plan nothing is queried and the controls keep their current text.
        if (null == plan) {
            return;
        }
        Map<String, Object> orgMessage = getAllOrgMessage(plan);
        Label closeOrgNum_label = this.getView().getControl(CLOSEORGNUM);
        closeOrgNum_label.setText((String) orgMessage.get(CLOSEORGNUM));

        Label notCloseOrgNum_label = this.getView().getControl(NOTCLOSEORGNUM);
        notCloseOrgNum_label.setText((String) orgMessage.get(NOTCLOSEORGNUM));

        Label closeOrgRate_label = this.getView().getControl(CLOSEORGRATE);
        closeOrgRate_label.setText((String) orgMessage.get(CLOSEORGRATE));

        Label totalTaskNum_label = this.getView().getControl(TOTALTASKNUM);
        totalTaskNum_label.setText((String) orgMessage.get(TOTALTASKNUM));

        ProgressBar taskrate_barap = this.getView().getControl(TASKRATE);
        // TASKRATE is the only entry stored as an Integer; the others are Strings, and each cast
        // here must match the type put into the map.
        taskrate_barap.setPercent((Integer) orgMessage.get(TASKRATE));
    }

    private Map<String, Object> getAllOrgMessage(DynamicObject plan) {
        Map<String ,Object> allMessage = new HashMap<>(4);
        QFilter planFilter = new QFilter("plan.id", QCP.equals, plan.getPkValue());
        QFilter leafFilter = new QFilter("isleaf", QCP.equals, true);
        // Only leaf nodes of this plan are loaded, keyed by primary key; below, only each node's
        // org reference is used.
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{planFilter, leafFilter});
        List<Object> leafOrgIds = new ArrayList<>(leafOrgs.size());
        for (Map.Entry<Object, DynamicObject> entry : leafOrgs.entrySet()) {
            // Collects org primary keys, not structure node ids, because the flow query matches on
            // org.id.
            leafOrgIds.add(entry.getValue().getDynamicObject("org").getPkValue());
        }
        QFilter orgIdFilter = new QFilter("org.id", QCP.in, leafOrgIds);
        QFilter releaseStatusFilter = new QFilter("flowstatus", QCP.equals, CheckoutFlowStatusEnum.release.getType());

        List<Map<String, Integer>> checkFlowDts = new ArrayList<>(10);

        // The same plan filter is reused, so detail rows from other plans with the same orgs are
        // excluded.
        try (DataSet checkFlowDs = QueryServiceHelper.queryDataSet("DataOverviewFormPlugin.getAllOrgMessage", "fcc_checkout_flow_detail",
                "tasknum,successnum",new QFilter[]{planFilter, orgIdFilter, releaseStatusFilter }, "")) {
            // Rows are first copied into small maps and then summed in a second pass.
            Iterator checkflowIterator = checkFlowDs.iterator();
            while (checkflowIterator.hasNext()){
                Row row = (Row) checkflowIterator.next();
                int tasknum = row.getInteger("tasknum");
                int successnum = row.getInteger("successnum");
                Map<String, Integer> rowMap = new HashMap<>(2);
                rowMap.put("tasknum", tasknum);
                rowMap.put("successnum", successnum);
                checkFlowDts.add(rowMap);
            }
        }
        int closeOrgNum = 0;
        int notCloseOrgNum = 0;
        int totalTaskNum = 0;
        int totalSuccessTaskNum = 0;
        for(Map<String, Integer> checkFlow : checkFlowDts){
            int tasknum = checkFlow.get("tasknum");
            int successnum = checkFlow.get("successnum");
            // A row with zero tasks also counts as closed, since 0 equals 0.
            if (tasknum == successnum){
                closeOrgNum ++;
            }
            totalTaskNum += tasknum;
            totalSuccessTaskNum += successnum;
        }

        // Counts are per detail row, so an org with two released rows is counted twice.
        notCloseOrgNum = checkFlowDts.size() - closeOrgNum;

        allMessage.put(CLOSEORGNUM, String.valueOf(closeOrgNum));
        allMessage.put(NOTCLOSEORGNUM, String.valueOf(notCloseOrgNum));
        // With no rows the rate defaults to 100%. For example, 2 closed of 3 rows gives 66.666…,
        // which the "#.#" pattern turns into "66.7%", and 3 of 4 gives 75.0, shown as "75%".
        double percentage = 100.0;
        if (checkFlowDts.size() != 0) {
            percentage = ((double) closeOrgNum / checkFlowDts.size()) * 100.0;
        }
        DecimalFormat df = new DecimalFormat("#.#");
        String formattedPercentage = df.format(percentage);
        allMessage.put(CLOSEORGRATE, formattedPercentage + "%");

        double taskpercent = 100.0;
        if (totalTaskNum != 0) {
            taskpercent = ((double) totalSuccessTaskNum / totalTaskNum) * 100.0;
        }
        // For example, 7 successes out of 9 tasks gives 77.78, which rounds to 78; with zero tasks
        // the bar shows 100.
        allMessage.put(TASKRATE, (int) Math.round(taskpercent));

        allMessage.put(TOTALTASKNUM, String.valueOf(totalTaskNum));

        return allMessage;
    }
}
