/*
 * Builds a bar-and-line chart of checkout task progress per business system for the checkout plan
 * held in the form model, once new data has been created. getAllMessage finds the plan's leaf
 * organizations and their released checkout flows, reads each flow's module entries, counts
 * in-progress task entries per business system, and merges everything into one map of counts and
 * rounded percentages keyed by business-system id. afterCreateNewData loads the names for those
 * ids, builds one value list per series in category order, configures two y axes, five bar series
 * and two line series, and finally refreshes the chart.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * @desc 业务系统任务情况表单
 */
public class SubModuleFormPlugin extends AbstractFormPlugin {

    /**
     * Model property holding the checkout plan; afterCreateNewData reads it and exits early when
     * it is empty.
     */
    private static final String CHECKOUT_PLAN = "checkout_plan";
    /**
     * Hex colours for the five bar series: green completed, grey not started, blue in progress,
     * red failed, yellow warnings; black is the hover label text colour.
     */
    private static String GREEN_COLOR = "#40bd6e";
    private static String BLUE_COLOR = "#276ff5";
    private static String BLACK_COLOR = "#212121";
    private static String YELLOW_COLOR = "#ff991c";
    private static String RED_COLOR = "#f90d58";
    private static String GREY_COLOR = "#666666";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no plan selected the method returns before touching the chart, so the control keeps
        // whatever the form definition gives it.
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN);
        if (null == plan) {
            return;
        }
        // Each value map carries biztasknum, bizsuccessnum, bizfailednum, bizwarnnum,
        // biznotstartnum, bizdoingnum, successPercent and failPercent, all as Integer.
        Map<Long, Map<String, Integer>> moduleMessage = getAllMessage(plan);
        List<String> xCategoryList = new ArrayList<>(5);
        Map<String, Long> xCategoryListNameToId = new HashMap<>(5);

        // Only business systems that occur in at least one module entry become categories, because
        // the ids come from the aggregated map's keys.
        Set<Long> biztypeIds = moduleMessage.keySet();
        QFilter biztypeFilter = new QFilter("id", "in", biztypeIds);
        // Names are loaded for those ids; the category order follows this returned map, not the
        // insertion order of the aggregated map.
        Map<Object, DynamicObject> bizTypes =
                BusinessDataServiceHelper.loadFromCache("fcc_bizsystem", "id,name",
                        new QFilter[] {biztypeFilter});
        for (Map.Entry<Object, DynamicObject> entry : bizTypes.entrySet()) {
            DynamicObject biztype = entry.getValue();
            xCategoryList.add(biztype.getString("name"));
            // The name-to-id map lets the next loop walk categories by name and still look up
            // counts by id.
            xCategoryListNameToId.put(biztype.getString("name"), biztype.getLong("id"));
        }
        List<BigDecimal> data1 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data2 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data3 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data4 = new ArrayList<>(moduleMessage.size());
        List<BigDecimal> data5 = new ArrayList<>(moduleMessage.size());
        List<Double> lineData1 = new ArrayList<>(moduleMessage.size());
        List<Double> lineData2 = new ArrayList<>(moduleMessage.size());
        // Every list is filled in the same pass over xCategoryList, so index i of each series
        // lines up with the i-th x-axis category.
        for (String xName : xCategoryList) {
            Long xId = xCategoryListNameToId.get(xName);
            Map<String, Integer> numMap = moduleMessage.get(xId);
            data1.add(BigDecimal.valueOf(numMap.get("bizsuccessnum")));
            data2.add(BigDecimal.valueOf(numMap.get("biznotstartnum")));
            data3.add(BigDecimal.valueOf(numMap.get("bizdoingnum")));
            data4.add(BigDecimal.valueOf(numMap.get("bizfailednum")));
            data5.add(BigDecimal.valueOf(numMap.get("bizwarnnum")));
            // Percentages were stored as rounded Integer values, for example 40 for 4 of 10 tasks,
            // and are widened to double for the line series.
            lineData1.add(numMap.get("successPercent").doubleValue());
            lineData2.add(numMap.get("failPercent").doubleValue());
        }
        // The chart control is looked up by its key on the form; the legend is placed horizontally
        // near the top so it does not cover the bars.
        HistogramChart chart = this.getControl("histogramchartap");
        chart.setShowTitle(false);
        chart.setShowLegend(true);
        chart.setLegendPropValue("left", "center");
        chart.setLegendPropValue("orient", "horizontal");
        chart.setLegendPropValue("top", "5%");

        Axis xAxis = chart.createXAxis("", AxisType.category);
        // axisLabel 是坐标轴刻度标签设置
        Map<String, Object> labelStyle = new HashMap<>(2);
        // An interval of 0 asks for every category label to be drawn, and the 45-degree rotation
        // keeps long business-system names from colliding.
        labelStyle.put("interval", 0);
        labelStyle.put("rotate", "45");
        xAxis.setPropValue("axisLabel", labelStyle);
        xAxis.setCategorys(xCategoryList);

        // The first y axis created is index 0 on the left and carries the task counts; the second
        // is index 1 on the right and carries percentages.
        Axis yAxis_left = chart.createYAxis("", AxisType.value);
        yAxis_left.setPosition(Position.left);

        Axis yAxis_right = chart.createYAxis("", AxisType.value);
        yAxis_right.setPosition(Position.right);

        // The right axis labels get a percent sign appended, and its split lines are hidden so the
        // grid comes only from the count axis.
        Map formatterMap = new HashMap<>(1);
        formatterMap.put("formatter", "{value}%");
        Map splitLine = new HashMap<>(1);
        splitLine.put("show", false);
        yAxis_right.setPropValue("splitLine", splitLine);
        yAxis_right.setPropValue("axisLabel", formatterMap);
        // First bar series: completed task counts from data1, with bars 10% wide.
        BarSeries valueSeries =
                chart.createSeries(ResManager.loadKDString("已完成", "SubModuleFormPlugin_0",
                        "fi-fcc-formplugin", new Object[0]));
        valueSeries.setData(data1.toArray(new BigDecimal[0]));
        valueSeries.setBarWidth("10%");
        valueSeries.setColor(GREEN_COLOR);

        // 标签
        Map labelDataMap = new HashMap<>(1);
        // Value labels stay hidden normally and only appear, in black, on the emphasis state when
        // a bar is highlighted.
        labelDataMap.put("show", false);
        valueSeries.setPropValue("label", labelDataMap);

        // 高亮
        Map<String, Object> emphasisDataMap = new HashMap<>(1);
        Map<String, Object> emphasisLabelDataMap = new HashMap<>(3);
        emphasisLabelDataMap.put("show", true);
        emphasisLabelDataMap.put("color", BLACK_COLOR);
        emphasisDataMap.put("label", emphasisLabelDataMap);
        valueSeries.setPropValue("emphasis", emphasisDataMap);

        // Not-started counts from data2, which getAllMessage derives by subtraction rather than
        // reading directly.
        BarSeries valueSeries2 =
                chart.createSeries(ResManager.loadKDString("未开始", "SubModuleFormPlugin_1",
                        "fi-fcc-formplugin", new Object[0]));
        valueSeries2.setData(data2.toArray(new BigDecimal[0]));
        valueSeries2.setBarWidth("10%");
        valueSeries2.setColor(GREY_COLOR);

        // 标签
        Map labelDataMap2 = new HashMap<>(1);
        labelDataMap2.put("show", false);
        valueSeries2.setPropValue("label", labelDataMap2);

        // 高亮
        Map<String, Object> emphasisDataMap2 = new HashMap<>(1);
        Map<String, Object> emphasisLabelDataMap2 = new HashMap<>(3);
        emphasisLabelDataMap2.put("show", true);
        emphasisLabelDataMap2.put("color", BLACK_COLOR);
        emphasisDataMap2.put("label", emphasisLabelDataMap2);
        valueSeries2.setPropValue("emphasis", emphasisDataMap2);

        // In-progress counts from data3, which come from the separate task-entry query in
        // getAllMessage.
        BarSeries valueSeries5 =
                chart.createSeries(ResManager.loadKDString("进行中", "WorkBenchFormUtils_2",
                        "fi-fcc-formplugin", new Object[0]));
        valueSeries5.setData(data3.toArray(new BigDecimal[0]));
        valueSeries5.setBarWidth("10%");
        valueSeries5.setColor(BLUE_COLOR);

        // 标签
        Map labelDataMap5 = new HashMap<>(1);
        labelDataMap5.put("show", false);
        valueSeries5.setPropValue("label", labelDataMap5);

        // 高亮
        Map<String, Object> emphasisDataMap5 = new HashMap<>(1);
        Map<String, Object> emphasisLabelDataMap5 = new HashMap<>(3);
        emphasisLabelDataMap5.put("show", true);
        emphasisLabelDataMap5.put("color", BLACK_COLOR);
        emphasisDataMap5.put("label", emphasisLabelDataMap5);
        valueSeries5.setPropValue("emphasis", emphasisDataMap5);

        // Failed task counts from data4, drawn in red.
        BarSeries valueSeries3 = chart.createSeries(ResManager.loadKDString("失败", "SubModuleFormPlugin_2",
                "fi-fcc-formplugin", new Object[0]));
        valueSeries3.setData(data4.toArray(new BigDecimal[0]));
        valueSeries3.setBarWidth("10%");
        valueSeries3.setColor(RED_COLOR);

        // 标签
        Map labelDataMap3 = new HashMap<>(1);
        labelDataMap3.put("show", false);
        valueSeries3.setPropValue("label", labelDataMap3);

        // 高亮
        Map<String, Object> emphasisDataMap3 = new HashMap<>(1);
        Map<String, Object> emphasisLabelDataMap3 = new HashMap<>(3);
        emphasisLabelDataMap3.put("show", true);
        emphasisLabelDataMap3.put("color", BLACK_COLOR);
        emphasisDataMap3.put("label", emphasisLabelDataMap3);
        valueSeries3.setPropValue("emphasis", emphasisDataMap3);

        // Warning counts from data5, drawn in yellow; it uses the same hidden-label and
        // hover-label setup as the other bars.
        BarSeries valueSeries4 = chart.createSeries(ResManager.loadKDString("提示", "SubModuleFormPlugin_5",
                "fi-fcc-formplugin", new Object[0]));
        valueSeries4.setData(data5.toArray(new BigDecimal[0]));
        valueSeries4.setBarWidth("10%");
        valueSeries4.setColor(YELLOW_COLOR);

        // 标签
        Map labelDataMap4 = new HashMap<>(1);
        labelDataMap4.put("show", false);
        valueSeries4.setPropValue("label", labelDataMap4);

        // 高亮
        Map<String, Object> emphasisDataMap4 = new HashMap<>(1);
        Map<String, Object> emphasisLabelDataMap4 = new HashMap<>(3);
        emphasisLabelDataMap4.put("show", true);
        emphasisLabelDataMap4.put("color", BLACK_COLOR);
        emphasisDataMap4.put("label", emphasisLabelDataMap4);
        valueSeries4.setPropValue("emphasis", emphasisDataMap4);

        // Created as a pie series, but its type property is then set to line, and yAxisIndex 1
        // binds it to the right percent axis, so values from 0 to 100 do not share a scale with
        // the counts.
        PieSeries series =
                chart.createPieSeries(ResManager.loadKDString("实际完成率", "SubModuleFormPlugin_3",
                        "fi-fcc-formplugin", new Object[0]));
        series.setPropValue("type", "line");
        series.setPropValue("yAxisIndex", 1);

        // 标签
        Map labelMap = new HashMap<>(1);
        labelMap.put("show", false);
        series.setPropValue("label", labelMap);

        // 高亮
        Map<String, Object> emphasisMap = new HashMap<>(1);
        Map<String, Object> emphasisLabelMap = new HashMap<>(3);
        emphasisLabelMap.put("show", true);
        // On hover the label shows the point value followed by a percent sign, for example 40%.
        emphasisLabelMap.put("formatter", "{c}%");
        emphasisLabelMap.put("color", "green");
        emphasisMap.put("label", emphasisLabelMap);
        series.setPropValue("emphasis", emphasisMap);

        // 折线颜色
        Map itemStyleMap = new HashMap<>(1);
        // Point and line are both green so the completion-rate line matches the completed bars.
        itemStyleMap.put("color", "green");
        series.setPropValue("itemStyle", itemStyleMap);
        Map lineStyleMap = new HashMap<>(1);
        lineStyleMap.put("color", "green");
        series.setPropValue("lineStyle", lineStyleMap);

        // The data is passed as a raw property array, not through setData, because this series is
        // driven entirely by property values.
        series.setPropValue("data", lineData1.toArray(new Double[0]));

        // A legend entry is attached to the series and placed at 10% from the top, below the
        // chart-level legend row at 5%.
        Map legendMap = new HashMap<>();
        String[] legendData = new String[] {ResManager.loadKDString("实际完成率", "SubModuleFormPlugin_3", "fi-fcc-formplugin", new Object[0])};
        legendMap.put("data", legendData);
        legendMap.put("top", "10%");
        series.setPropValue("legend", legendMap);

        // Second line series for the failure rate; it is also bound to the right axis through
        // yAxisIndex 1.
        PieSeries series2 =
                chart.createPieSeries(ResManager.loadKDString("失败率", "SubModuleFormPlugin_4", "fi-fcc-formplugin", new Object[0]));
        series2.setPropValue("type", "line");
        series2.setPropValue("yAxisIndex", 1);

        // 标签
        Map labelMap2 = new HashMap<>(1);
        labelMap2.put("show", false);
        series2.setPropValue("label", labelMap2);

        // 高亮
        Map<String, Object> emphasisMap2 = new HashMap<>(1);
        Map<String, Object> emphasisLabelMap2 = new HashMap<>(3);
        emphasisLabelMap2.put("show", true);
        emphasisLabelMap2.put("formatter", "{c}%");
        emphasisLabelMap2.put("color", "red");
        emphasisMap2.put("label", emphasisLabelMap2);
        series2.setPropValue("emphasis", emphasisMap2);

        // 鼠标悬浮
        Map tipMap2 = new HashMap<>(1);
        // An axis trigger makes the tooltip show every series value for the hovered category at
        // once.
        tipMap2.put("trigger", "axis");
        series2.setPropValue("tooltip", tipMap2);

        // 折线颜色
        Map itemStyleMap2 = new HashMap<>(1);
        itemStyleMap2.put("color", "red");
        series2.setPropValue("itemStyle", itemStyleMap2);
        Map lineStyleMap2 = new HashMap<>(2);
        lineStyleMap2.put("color", "red");
        // A red dashed line keeps the failure rate visually separate from the solid green
        // completion-rate line.
        lineStyleMap2.put("type", "dashed");
        series2.setPropValue("lineStyle", lineStyleMap2);

        // Failure percentages from lineData2, in the same category order as the bars.
        series2.setPropValue("data", lineData2.toArray(new Double[0]));

        Map legendMap2 = new HashMap<>();
        String[] legendData2 = new String[] {ResManager.loadKDString("失败率", "SubModuleFormPlugin_4", "fi-fcc-formplugin", new Object[0])};
        legendMap2.put("data", legendData2);
        legendMap2.put("top", "10%");
        series2.setPropValue("legend", legendMap2);

        // 刷新
        chart.refresh();
    }

    /**
     * @param plan 结账方案
     * @return key为业务系统id、value为业务系统相关信息
     */
    private LinkedHashMap<Long, Map<String, Integer>> getAllMessage(DynamicObject plan) {
        // 存放所有模块信息
        LinkedHashMap<Long, Map<String, Integer>> allMessage = new LinkedHashMap<>(5);
        // 获取当前方案
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        // 获取该方案的所有末级机构
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        // Only leaf nodes of the plan's organization structure are loaded, so tasks are counted
        // once at the lowest level and not again for parent nodes.
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure",
            "number,name,longnumber,fullname,org,level,isleaf", new QFilter[] {planFilter, leafFilter});

        List<Object> leafOrgIds = new ArrayList<>(leafOrgs.size());
        for (Map.Entry<Object, DynamicObject> entry : leafOrgs.entrySet()) {
            // The referenced org's primary key is collected, not the structure node's own id,
            // because the flow tables filter on org.id.
            leafOrgIds.add(entry.getValue().getDynamicObject("org").getPkValue());
        }

        // Both the flow query and the task-entry query reuse this org filter together with the
        // plan filter.
        QFilter orgIdFilter = new QFilter("org.id", "in", leafOrgIds);
        // 状态为发布
        QFilter releaseStatusFilter = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());

        // 从流程中，获取当前方案下所有机构的信息
        DynamicObjectCollection checkFlows = QueryServiceHelper.query("fcc_checkout_flow_detail", "id,org",
                new QFilter[] {planFilter, orgIdFilter, releaseStatusFilter});
        // 保存所有符合过滤条件的流程id，后续用于获取流程中模块信息
        List<Object> checkFlowIds = new ArrayList<>(checkFlows.size());
        // Collecting the ids of released flows lets the module-entry query filter on id alone,
        // since plan, org and status were already applied here.
        for (DynamicObject checkFlow : checkFlows) {
            checkFlowIds.add(checkFlow.getLong("id"));
        }
        QFilter moduleEntryFilter = new QFilter("id", "in", checkFlowIds);

        // Rows are copied into plain maps so their values remain available for the merge loop
        // after the task-entry query has run.
        List<Map<String, Object>> checkFlowDts = new ArrayList<>(10);
        // One row comes back per module entry of each selected flow, so a business system can
        // appear in several rows, one for each organization's flow.
        try (DataSet moduleEntryDs =
                QueryServiceHelper.queryDataSet("SubModuleFormPlugin.getAllMessage", "fcc_checkout_flow_detail",
                        "modelentry.bizsystemtype,modelentry.biztasknum,modelentry.bizsuccessnum,modelentry.bizfailednum,modelentry.bizwarnnum",
                        new QFilter[] {moduleEntryFilter}, "")) {
            Iterator checkflowIterator = moduleEntryDs.iterator();
            while (checkflowIterator.hasNext()) {
                Row row = (Row) checkflowIterator.next();
                Long bizsystemtype = row.getLong("modelentry.bizsystemtype");
                int biztasknum = row.getInteger("modelentry.biztasknum");
                int bizsuccessnum = row.getInteger("modelentry.bizsuccessnum");
                int bizfailednum = row.getInteger("modelentry.bizfailednum");
                int bizwarnnum = row.getInteger("modelentry.bizwarnnum");

                Map<String, Object> rowMap = new HashMap<>(4);
                rowMap.put("modelentry.bizsystemtype", bizsystemtype);
                rowMap.put("modelentry.biztasknum", biztasknum);
                rowMap.put("modelentry.bizsuccessnum", bizsuccessnum);
                rowMap.put("modelentry.bizfailednum", bizfailednum);
                rowMap.put("modelentry.bizwarnnum", bizwarnnum);
                checkFlowDts.add(rowMap);
            }
        }

        // 所有仍在进行的任务数
        QFilter statusFilter = new QFilter("taskentry.taskstatus", "=", "b");
        // Task entries with status b, whose task type is not 1, are counted as in progress; this
        // query filters on plan and org but not on the release status of the flow.
        QFilter typeFilter = new QFilter("taskentry.tasknumber.tasktype", "!=", "1");

        // 统计每个业务系统进行中的任务数量
        Map<Long, Integer> doingTasks = new HashMap<>(10);
        // 根据方案、机构、检查状态，查询所有的子任务id
        try (DataSet taskEntryDs =
                QueryServiceHelper.queryDataSet("TaskStatusFormPlugin.getAllMessage", "fcc_checkout_flow_detail",
                        "taskentry.id,taskentry.tasknumber.bizsystem",
                        new QFilter[] {planFilter, orgIdFilter, statusFilter,
                        typeFilter},
                        "")) {
            // Counts rows per business system, for example three rows for system 7 give doingTasks
            // {7=3}.
            Iterator taskEntryDsIterator = taskEntryDs.iterator();
            while (taskEntryDsIterator.hasNext()) {
                Row row = (Row) taskEntryDsIterator.next();
                Long bizsystemId = row.getLong("taskentry.tasknumber.bizsystem");
                // An existing key is incremented and the loop moves to the next row, so the initial
                // put of 1 runs only the first time an id is seen.
                if (doingTasks.containsKey(bizsystemId)) {
                    doingTasks.put(bizsystemId, doingTasks.get(bizsystemId) + 1);
                    continue;
                }
                doingTasks.put(bizsystemId, 1);
            }
        }

        // 根据流程，对模块进行统计
        for (Map<String, Object> moduleRow : checkFlowDts) {
            // Each module row contributes its counts to its business system's running totals in
            // allMessage.
            Long bizsystemtype = (Long) moduleRow.get("modelentry.bizsystemtype");
            int biztasknum = (Integer) moduleRow.get("modelentry.biztasknum");
            int bizsuccessnum = (Integer) moduleRow.get("modelentry.bizsuccessnum");
            int bizfailednum = (Integer) moduleRow.get("modelentry.bizfailednum");
            int bizwarnnum = (Integer) moduleRow.get("modelentry.bizwarnnum");
            // 该模块进行中的数量
            int bizdoingnum = 0;
            if (doingTasks.containsKey(bizsystemtype)) {
                // Removing the entry hands the whole in-progress count to the first module row of
                // that system only, so later rows for the same system add 0 and the total is not
                // counted again.
                bizdoingnum = doingTasks.remove(bizsystemtype);
            }
            // 未开始的数量
            int biznotstartnum = biztasknum - bizsuccessnum - bizfailednum - bizwarnnum - bizdoingnum;
            // A repeated business system sums every counter into its existing map, and a new one
            // gets a fresh map whose key order follows first appearance.
            if (allMessage.containsKey(bizsystemtype)) {
                Map<String, Integer> taskNumMap = allMessage.get(bizsystemtype);
                taskNumMap.put("biztasknum", taskNumMap.get("biztasknum") + biztasknum);
                taskNumMap.put("bizsuccessnum", taskNumMap.get("bizsuccessnum") + bizsuccessnum);
                taskNumMap.put("bizfailednum", taskNumMap.get("bizfailednum") + bizfailednum);
                taskNumMap.put("bizwarnnum", taskNumMap.get("bizwarnnum") + bizwarnnum);
                taskNumMap.put("biznotstartnum", taskNumMap.get("biznotstartnum") + biznotstartnum);
                taskNumMap.put("bizdoingnum", taskNumMap.get("bizdoingnum") + bizdoingnum);
            } else {
                Map<String, Integer> taskNumMap = new HashMap<>(6);
                taskNumMap.put("biztasknum", biztasknum);
                taskNumMap.put("bizsuccessnum", bizsuccessnum);
                taskNumMap.put("bizfailednum", bizfailednum);
                taskNumMap.put("bizwarnnum", bizwarnnum);
                taskNumMap.put("biznotstartnum", biznotstartnum);
                taskNumMap.put("bizdoingnum", bizdoingnum);
                allMessage.put(bizsystemtype, taskNumMap);
            }
        }

        // Percentages are computed from the summed totals rather than per row, so each business
        // system gets a single rate.
        for (Map.Entry<Long, Map<String, Integer>> entry : allMessage.entrySet()) {
            Map<String, Integer> taskNumMap = entry.getValue();
            double taskDonePercent = 0, taskFailPercent = 0;
            // A null or zero task total leaves both rates at 0 and avoids dividing by zero.
            if (taskNumMap.get("biztasknum") != null && taskNumMap.get("biztasknum") != 0) {
                taskDonePercent = (taskNumMap.get("bizsuccessnum").doubleValue() / taskNumMap.get("biztasknum")) * 100;
                taskFailPercent = (taskNumMap.get("bizfailednum").doubleValue() / taskNumMap.get("biztasknum")) * 100;
            }
            // Rounding to whole numbers turns 1 failure out of 3 tasks (33.33...) into 33, which
            // the chart then shows as 33%.
            taskNumMap.put("successPercent", (int)Math.round(taskDonePercent));
            taskNumMap.put("failPercent", (int)Math.round(taskFailPercent));
        }
        return allMessage;
    }

}
