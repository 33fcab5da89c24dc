/*
 * Counts and charts the tasks of the checkout plan held in the model under checkout_plan.
 * afterCreateNewData calls getAllMessage, which queries released flow-detail rows for that plan
 * and tallies their task statuses into a map. It then writes each count into its label and passes
 * the same map to getTaskStatusItems, which builds a five-slice ring chart with the total in its
 * centre. The count labels are clickable. A click opens fcc_workbench_org in a new tab, passing
 * the plan's month and a status key derived from the clicked label's key.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 结账任务状态统计
 */
public class TaskStatusFormPlugin extends AbstractFormPlugin {

    private static final String CHECKOUT_PLAN = "checkout_plan";

    /**
     * Keys of the map returned by getAllMessage; getAllMessage and getTaskStatusItems use the
     * same strings as literals, so both sides must change together or the lookups return null and
     * unboxing fails.
     */
    private static final String TASKNUM = "taskNum";

    private static final String DONENUM = "doneNum";

    private static final String NOTSTARTNUM = "notStartNum";

    private static final String FAILEDNUM = "failedNum";

    private static final String WARNNUM = "warnNum";

    private static final String DOINGNUM = "doingNum";

    /**
     * Label control keys; each ends in count, which click swaps for data to build filterStatusKey.
     */
    private static final String LABEL_DONE = "label_done_count";

    private static final String LABEL_NOTSTART = "label_notstart_count";

    private static final String LABEL_FAILED = "label_failed_count";

    private static final String LABEL_WARN = "label_warn_count";

    private static final String LABEL_DOING = "label_doing_count";

    /**
     * Slice colours used by getTaskStatusItems, one per status.
     */
    private static String GREEN_COLOR = "#40bd6e";
    private static String BLUE_COLOR = "#276ff5";
    private static String YELLOW_COLOR = "#ff991c";
    private static String RED_COLOR = "#f90d58";
    private static String GREY_COLOR = "#666666";

    /**
     * Text colours for the large total and the small caption in the chart centre.
     */
    private static String MAINTEXT_COLOR = "#333";
    private static String SUBTEXT_COLOR = "#666";

    @Override
    public void registerListener(EventObject e) {
        // The literal keys match the LABEL_ constants, so a click on any count label reaches
        // click.
        this.addClickListeners(LABEL_NOTSTART, LABEL_WARN,
                LABEL_FAILED, LABEL_DONE,
                LABEL_DOING);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // SupervisoryFormPlugin writes a plan under this same key; with no plan, the labels and
        // the chart are left untouched.
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN);
        if (null == plan) {
            return;
        }
        // A single query pass produces all six counts used by both the labels and the chart.
        Map<String, Integer> taskStatusNum = getAllMessage(plan);

        Label label_done = this.getView().getControl(LABEL_DONE);
        label_done.setText(taskStatusNum.get(DONENUM).toString());

        Label label_notstart = this.getView().getControl(LABEL_NOTSTART);
        label_notstart.setText(taskStatusNum.get(NOTSTARTNUM).toString());

        Label label_failed = this.getView().getControl(LABEL_FAILED);
        label_failed.setText(taskStatusNum.get(FAILEDNUM).toString());

        Label label_warn = this.getView().getControl(LABEL_WARN);
        label_warn.setText(taskStatusNum.get(WARNNUM).toString());

        Label label_doing = this.getView().getControl(LABEL_DOING);
        label_doing.setText(taskStatusNum.get(DOINGNUM).toString());

        // Tooltips are shown per slice, and the legend is vertical, placed at the right and
        // vertically centred.
        PieChart pieChart = this.getControl("piechartap");
        pieChart.setShowTooltip(true);
        pieChart.addTooltip("trigger", "item");
        pieChart.setShowLegend(true);
        pieChart.setLegendPropValue("left", "right");
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("top", "center");


        // 通过JAVA API创建一个饼状图序列
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("Access From", "TaskStatusFormPlugin_0", "bos-portal-plugin"));

        // 准备数据项
        ItemValue[] items = getTaskStatusItems(taskStatusNum);
        series.setData(items);
        series.setPropValue("name", ResManager.loadKDString("任务状态", "TaskStatusFormPlugin_0", "fi-fcc-formplugin"));
        series.setPropValue("type", "pie");
        series.setPropValue("avoidLabelOverlap", Boolean.FALSE);
        // An inner radius of 75% and an outer radius of 90% turn the pie into a thin ring, leaving
        // room for the centre text set below.
        series.setRadius("75%", "90%");
        series.setCenter("60%", "50%");
        Map map = new HashMap(3);
        map.put("borderRadius", 10);
        map.put("borderColor", "#fff");
        map.put("borderWidth", 2);
        series.setPropValue("itemStyle", map);
        // This first label map hides the slice labels; label is set again further down with the
        // centred total.
        map = new HashMap(3);
        map.put("show", Boolean.FALSE);
        map.put("position", "center");
        series.setPropValue("label", map);
        map = new HashMap(3);
        map.put("show", Boolean.FALSE);
        series.setPropValue("labelLine", map);

        String tasknum = String.valueOf(taskStatusNum.get(TASKNUM));
        Map<String, Object> label = new HashMap(6);
        label.put("show", true);
        label.put("position", "center");
        StringBuilder formatter = new StringBuilder();
        formatter.append("{big|").append(tasknum).append("}\n\n").append("{small|")
                .append(ResManager.loadKDString("任务总数", "TaskStatusFormPlugin_1", "fi-fcc-formplugin")).append("}");
        label.put("formatter", formatter.toString());
        // Double-brace initialisation builds the nested style maps inline; each brace pair creates
        // an anonymous HashMap subclass.
        label.put("rich", new HashMap<String, Object>() {
            // 初始化内部Map
            {
                put("big", new HashMap<String, Object>() {
                    {
                        put("fontSize", 30);
                        put("fontWeight", "bold");
                        put("color", MAINTEXT_COLOR);
                    }
                });
                put("small", new HashMap<String, Object>() {
                    {
                        put("fontSize", 14);
                        put("color", SUBTEXT_COLOR);
                    }
                });
            }
        });
        series.setPropValue("label", label);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // 获取被点击按钮的Key
        String key = control.getKey();
        // Only the five count labels open the workbench; other clicks just pass to the superclass.
        if (LABEL_NOTSTART.equals(key) || LABEL_WARN.equals(key) || LABEL_FAILED.equals(key) || LABEL_DONE.equals(key) || LABEL_DOING.equals(key)) {
            // For example, label_failed_count becomes label_failed_data, which is passed as
            // filterStatusKey.
            String filterStatusKey = key.replace("count", "data");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fcc_workbench_org");
            showParameter.setCustomParam("checkmethod", "month_check");
            DynamicObject plan = (DynamicObject) this.getView().getModel().getValue(CHECKOUT_PLAN);
            // With no plan there is no month to open the workbench on.
            if (null == plan) {
                return;
            }
            // The plan is read again from the model at click time, and its month goes to the
            // workbench along with checkmethod month_check.
            showParameter.setCustomParam("month", plan.get("month"));
            showParameter.setCustomParam("filterStatusKey", filterStatusKey);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    private Map<String, Integer> getAllMessage(DynamicObject plan) {
        int taskNum = 0;
        int doneNum = 0;
        int notStartNum = 0;
        int failedNum = 0;
        int warnNum = 0;
        int doingNum = 0;
        // The same plan filter restricts both the org structure load and the task query below.
        QFilter planFilter = new QFilter("plan.id", QCP.equals, plan.getPkValue());
        QFilter leafFilter = new QFilter("isleaf", QCP.equals, true);
        // Leaf nodes of the plan's org structure, read through the cache; nodes without an org are
        // skipped when the org ids are collected.
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{planFilter, leafFilter});
        List<Object> leafOrgIds = new ArrayList<>();
        if (leafOrgs != null && !leafOrgs.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> entries = leafOrgs.entrySet();
            leafOrgIds.addAll(entries.stream().filter(entry -> entry.getValue().getDynamicObject("org") != null)
                    .map(entry -> entry.getValue().getDynamicObject("org").getPkValue()).collect(Collectors.toList()));
        }

        QFilter taskQFilter = new QFilter("flowstatus", QCP.equals, CheckoutFlowStatusEnum.release.getType());
        // When no leaf org ids were found, the org condition is left out, so tasks of every org in
        // the plan are counted.
        if (leafOrgIds.size() > 0) {
            taskQFilter.and("org.id", QCP.in, leafOrgIds);
        }
        // Tasks whose task type is 1 are excluded from every count, including the total.
        taskQFilter.and("taskentry.tasknumber.tasktype", "!=", "1");
        taskQFilter.and(planFilter);
        // Each returned row is one task entry carrying its status, id and task number.
        try (DataSet taskEntryDs = QueryServiceHelper.queryDataSet("TaskStatusFormPlugin.getAllMessage", "fcc_checkout_flow_detail", "taskentry.taskstatus,taskentry.id,taskentry.tasknumber.number", new QFilter[]{taskQFilter}, "")) {
            // Every row adds to taskNum, but only statuses a to e reach a bucket: a not started, b
            // doing, c done, d failed, e warn. A row with any other status counts only in the total,
            // so rows a, a, c, x give taskNum 4 but buckets summing to 3.
            for (Row row : taskEntryDs) {
                taskNum++;
                String taskStatus = row.getString("taskentry.taskstatus");
                switch (taskStatus) {
                    case "a":
                        notStartNum++;
                        break;
                    case "b":
                        doingNum++;
                        break;
                    case "c":
                        doneNum++;
                        break;
                    case "d":
                        failedNum++;
                        break;
                    case "e":
                        warnNum++;
                        break;
                }
            }
        }
        // All six keys are always present, starting at zero, so callers can unbox every get
        // without a null check.
        Map<String, Integer> taskStatusNumMap = new HashMap<>(6);
        taskStatusNumMap.put(TASKNUM, taskNum);
        taskStatusNumMap.put(DONENUM, doneNum);
        taskStatusNumMap.put(NOTSTARTNUM, notStartNum);
        taskStatusNumMap.put(FAILEDNUM, failedNum);
        taskStatusNumMap.put(WARNNUM, warnNum);
        taskStatusNumMap.put(DOINGNUM, doingNum);
        return taskStatusNumMap;
    }

    private ItemValue[] getTaskStatusItems(Map<String, Integer> taskStatusNum) {
        // Builds the five chart slices from the counts: done in green, not started in grey, doing
        // in blue, failed in red and warn in yellow; each value is the count as a BigDecimal.
        ItemValue[] items = new ItemValue[5];

        items[0] = new ItemValue(ResManager.loadKDString("已完成", "TaskStatusFormPlugin_2", "fi-fcc-formplugin"), new BigDecimal(taskStatusNum.get(DONENUM).intValue()), GREEN_COLOR);
        items[1] = new ItemValue(ResManager.loadKDString("未开始", "TaskStatusFormPlugin_3", "fi-fcc-formplugin"), new BigDecimal(taskStatusNum.get(NOTSTARTNUM).intValue()), GREY_COLOR);
        items[2] = new ItemValue(ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin"), new BigDecimal(taskStatusNum.get(DOINGNUM).intValue()), BLUE_COLOR);
        items[3] = new ItemValue(ResManager.loadKDString("失败", "TaskStatusFormPlugin_4", "fi-fcc-formplugin"), new BigDecimal(taskStatusNum.get(FAILEDNUM).intValue()), RED_COLOR);
        items[4] = new ItemValue(ResManager.loadKDString("提示", "TaskStatusFormPlugin_5", "fi-fcc-formplugin"), new BigDecimal(taskStatusNum.get(WARNNUM).intValue()), YELLOW_COLOR);
        return items;
    }
}
