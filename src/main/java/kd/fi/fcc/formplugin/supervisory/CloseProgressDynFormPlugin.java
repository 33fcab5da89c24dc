/*
 * Builds a month-end close progress panel for the plan returned by
 * SupervisoryUtil.getCloseMonthPlan. Leaf organizations of fcc_org_structure are grouped by the
 * second segment of their fullname, and each group becomes one row showing its name, its
 * organization count, a task progress bar and an organization progress bar. getAllOrgMessage
 * computes the groups and percentages from fcc_checkout_flow_detail records, and createDynamicFlex
 * and createSecondFlex turn them into layout metadata while filling labelToNum with
 * control-key-to-percentage pairs. The rows are generated twice, first in loadCustomControlMetas
 * so the keys exist in metadata and then in beforeBindData to add runtime controls and set values,
 * so both passes must produce the same groups in the same order. The row index stored in the page
 * cache links a clicked group label back to its name, and click opens fcc_workbench_org filtered
 * to that group's leaf organizations.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.ProgressBarAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.formplugin.util.SupervisoryUtil;

/**
 * 月结进度动态表单
 */
public class CloseProgressDynFormPlugin extends AbstractFormPlugin {
    /**
     * Key prefixes that createSecondFlex combines with the row index, so row 0 uses task_label0,
     * task_progress0, org_label0 and org_progress0; beforeBindData builds the same keys to look
     * the controls up again.
     */
    private static String TASK_LABEL = "task_label";
    private static String TASK_PROCESS = "task_progress";
    private static String ORG_LABEL = "org_label";
    private static String ORG_PROCESS = "org_progress";
    /**
     * Field of the parent view's model that holds the plan read by click and showOrgForm.
     */
    private static final String CHECKOUT_PLAN = "checkout_plan";


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Without a plan no rows are generated and the designed form is left unchanged.
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(null);
        if (null == plan) {
            return;
        }
        //有效核算方案的所有叶子组织
        Map<String,Map> orgMessage = getAllOrgMessage(plan);
        //需要赋值的百分比名字 及显示数字
        Map<String,Integer> labelToNum = new HashMap<>(20);
        // labelToNum is filled here but not read afterwards; in this phase only the control
        // metadata is needed.
        FlexPanelAp dynamicFlex = createDynamicFlex(orgMessage, labelToNum);
        if(null ==dynamicFlex){
            return;
        }
        // Registers the generated rows as items of the container with id flexpanelap, so keys such
        // as progress0 and task_label0 exist in the form metadata before beforeBindData adds the
        // matching runtime controls.
        Map<String,Object> mapFlex = new HashMap<>();
        mapFlex.put("id", "flexpanelap");
        mapFlex.put("items", dynamicFlex.createControl().get("items"));
        e.getItems().add(mapFlex);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Every key with this prefix gets a clickable Label wired to this plugin, including the
        // count labels progressnum0 and so on; for those, click finds no page-cache entry and does
        // nothing.
        if (e.getKey().startsWith("progress")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The groups are recomputed from scratch, so the row order here matches the metadata pass
        // only if the query results are the same.
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(getView());
        if(null ==plan){
            return;
        }
        //开始赋值
        Map<String,Map> orgMessage = getAllOrgMessage(plan);
        Map<String,Integer> labelToNum = new HashMap<>(20);
        //序时簿对应的组织和进度
        FlexPanelAp dynamicFlex = createDynamicFlex(orgMessage, labelToNum);
        //把动态面板加入到页面
        if (dynamicFlex != null) {
            // Appends the runtime controls of the generated rows to the container registered in
            // loadCustomControlMetas.
            Container dynamicAp = this.getControl("flexpanelap");
            dynamicAp.getItems().addAll(((Container)dynamicFlex.buildRuntimeControl()).getItems());
            // Indexing the new controls is needed so the getControl calls in the loop below can
            // find them by key.
            this.getView().createControlIndex(dynamicAp.getItems());
        }
        // The row count equals the size of this map because createDynamicFlex made one row per
        // entry, numbered from 0.
        Map<String, List> allOrgToLeafMap = orgMessage.get("allOrgToLeafMap");
        //遍历所有序时簿，对控件进行赋值
        int allOrgCount = allOrgToLeafMap.size();
        // For each row the percentage stored under the label key is applied to both the bar and
        // the label text; a stored value of 80 gives a bar at 80 and the text 80%.
        for (int i=0;i<allOrgCount;i++){
            Label task_label = getView().getControl(  TASK_LABEL+ i);
            ProgressBar task_process_barap  =  this.getView().getControl(TASK_PROCESS+i);
            // The key is TASK_LABEL+i, which createSecondFlex always put into labelToNum, so the
            // lookup succeeds for every generated row.
            String taskLabelKey = task_label.getKey();
            if (labelToNum.containsKey(taskLabelKey)){
                task_process_barap.setPercent(labelToNum.get(taskLabelKey));
                task_label.setText(labelToNum.get(taskLabelKey) + "%");
            }
            Label org_label = getView().getControl(  ORG_LABEL+ i);
            ProgressBar org_process_barap  =  this.getView().getControl(ORG_PROCESS+i);
            String orgLabelKey = org_label.getKey();
            if (labelToNum.containsKey(orgLabelKey)){
                org_process_barap.setPercent(labelToNum.get(orgLabelKey));
                org_label.setText(labelToNum.get(orgLabelKey) + "%");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //显示对应组织的月底主页面
        if (key.startsWith("progress")) {
            // The plan comes from the parent view's checkout_plan field rather than from
            // SupervisoryUtil, so a click does nothing when the parent has no plan selected.
            DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
            if (null == plan) {
                return;
            }
            //获取所有非叶子节点-序时簿，及其对应的所有叶子组织
            Map<String, List<Long>> listenerOrgs = getListenerOrgs(plan);
            //key名是一级目录名称
            String orgName = this.getView().getPageCache().get(key);
            // The page cache maps progressN to the group name written by createSecondFlex; keys
            // that were never cached yield an empty name and are ignored.
            if (StringUtils.isNotEmpty(orgName)) {
                // getListenerOrgs keeps every leaf of the group, including those without
                // check-flow records, so the opened form can list more organizations than the
                // count shown in the row.
                List<Long> listenerOrgIds = listenerOrgs.get(orgName);
                if (listenerOrgIds.size() > 0) {
                    showOrgForm(new HashSet<>(listenerOrgIds));
                }
            }
        }
    }

    /**
     * 查看关联组织
     * @param orgIds 需要显示的核算组织id
     */
    private void showOrgForm(Set<Long> orgIds) {
        // Opens the organization workbench in a new main tab, passing the month-check mode, the
        // plan's month and the selected organization ids.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcc_workbench_org");
        showParameter.setCustomParam("checkmethod", "month_check");
        // The plan is read again from the parent view; click only calls this after checking that
        // it is not null.
        DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
        showParameter.setCustomParam("month", plan.get("month"));
        showParameter.setCustomParam("filterOrgIds", orgIds);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
    /**
     * 创建 动态面板
     * @param orgMessage 序时簿对应的叶子组织及进度信息
     * @param labelToNum 名字跟数字,对应控件标识和 进度数值
     * @return 动态面板
     */
    private FlexPanelAp createDynamicFlex(Map<String,Map> orgMessage,Map<String,Integer> labelToNum) {
        //核算组织对应序时簿的一级目录名称，
        //核算组织代表的进度，根据所属的序时簿判断,没有序时簿单据不能显示
        //核算组织代表的进度，根据自身的勾稽状态
        Map<String, List> allOrgToLeafMap = orgMessage.get("allOrgToLeafMap");
        // Groups with no computed percentage default to 0 below.
        Map<String, Integer> allOrgToTaskprocessMap = orgMessage.get("allOrgToTaskprocessMap");
        Map<String, Integer> allOrgToOrgprocessMap = orgMessage.get("allOrgToOrgprocessMap");
        //序时簿动态面板
        FlexPanelAp dynamicFlex = new FlexPanelAp();
        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setTop("10px");
        flexStyle.setPadding(flexPadding);
        dynamicFlex.setStyle(flexStyle);
        dynamicFlex.setKey("dynamicflex");
        // Running row index shared by all control keys and the page-cache entry of one group; it
        // follows the map's iteration order.
        int i = 0;
        for (Map.Entry<String, List> entry : allOrgToLeafMap.entrySet()) {
            // The organization count passed in is the size of the filtered leaf list, i.e. only
            // leaves that have check-flow records.
            FlexPanelAp secondFlex = createSecondFlex(entry.getKey(),entry.getValue().size(), i,
                    allOrgToTaskprocessMap.get(entry.getKey())==null?0:allOrgToTaskprocessMap.get(entry.getKey()),
                    allOrgToOrgprocessMap.get(entry.getKey())==null?0:allOrgToOrgprocessMap.get(entry.getKey()),
                    labelToNum);
            dynamicFlex.getItems().add(secondFlex);
            i++;
        }
        return dynamicFlex;
    }
    /**
     * 一个序时簿的 组织名字、个数、进度
     * @param name 显示名字
     * @param orgCount 核算组织个数
     * @param i 位置
     * @param taskProcess 任务处理进度
     * @param orgProcess 核算组织进度
     * @return 序时簿控件 描述
     */
    private FlexPanelAp  createSecondFlex(String name,int orgCount, int i,int taskProcess,int orgProcess,Map<String,Integer> labelToNum){
        // One row, 50px high and full width, split into columns of 25%, 15%, 30% and 30% for name,
        // count, task progress and organization progress.
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("flex_process" + i);
        flex.setAlignItems("center");
        flex.setJustifyContent("center");
        flex.setGrow(0);
        flex.setShrink(0);
        flex.setHeight(new LocaleString("50px"));
        flex.setWidth(new LocaleString("100%"));
        // flexStyle is shared by the first three columns and gives each a 10px right padding; the
        // organization-progress column gets no style.
        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setRight("10px");
        flexStyle.setPadding(flexPadding);
        // labelStyle adds 5px below each percentage label to separate it from its progress bar.
        Style labelStyle = new Style();
        Padding labelPadding = new Padding();
        labelPadding.setBottom("5px");
        labelStyle.setPadding(labelPadding);

        //核算组织
        FlexPanelAp flex_org = new FlexPanelAp();
        flex_org.setKey("flex_org" + i);
        flex_org.setAlignItems("center");
        flex_org.setJustifyContent("flex-start");
        flex_org.setWidth(new LocaleString("25%"));
        flex_org.setStyle(flexStyle);
        LabelAp orgLab = new LabelAp();
        // The progress prefix is what onGetControl matches to make this name label clickable.
        orgLab.setId("progress" + i);
        orgLab.setKey("progress" + i);

        orgLab.setClickable(true);
        orgLab.setName(new LocaleString(name));
        IFormView view = this.getView();
        // The cache entry lets click turn the clicked key back into the group name; it is written
        // only when a view exists.
        if (null != view) {
            view.getPageCache().put("progress" + i, name);
        }
        flex_org.getItems().add(orgLab);
        flex.getItems().add(flex_org);
        //核算组织个数
        FlexPanelAp flex_count = new FlexPanelAp();
        flex_count.setKey("flex_count" + i);
        flex_count.setAlignItems("center");
        flex_count.setJustifyContent("flex-start");
        flex_count.setWidth(new LocaleString("15%"));
        flex_count.setStyle(flexStyle);
        LabelAp countLab = new LabelAp();
        countLab.setId("progressnum" + i);
        countLab.setKey("progressnum" + i);
        // The count label shows the number of organizations passed in, e.g. 3 for a group with
        // three leaves that have check-flow records.
        countLab.setName(new LocaleString(String.valueOf(orgCount)));
        flex_count.getItems().add(countLab);
        flex.getItems().add(flex_count);

        //任务分发进度
        FlexPanelAp flex_task_progress = new FlexPanelAp();
        flex_task_progress.setKey("flex_task_progress" + i);
        flex_task_progress.setAlignItems("center");
        flex_task_progress.setJustifyContent("flex-end");
        flex_task_progress.setWidth(new LocaleString("30%"));
        flex_task_progress.setStyle(flexStyle);

        LabelAp task_ProgressLab = new LabelAp();
        task_ProgressLab.setId(TASK_LABEL+i);
        task_ProgressLab.setKey(TASK_LABEL+i);
        task_ProgressLab.setStyle(labelStyle);
        task_ProgressLab.setName(new LocaleString(taskProcess + "%"));
        flex_task_progress.getItems().add(task_ProgressLab);
        // Stores the task percentage under the label key so beforeBindData can set both the label
        // and the bar at runtime.
        labelToNum.put(TASK_LABEL+i,taskProcess);
        ProgressBarAp task_Progress = new ProgressBarAp();
        task_Progress.setId(TASK_PROCESS+i);
        task_Progress.setKey(TASK_PROCESS+i);
        task_Progress.setWidth(new LocaleString("100%"));
        flex_task_progress.getItems().add(task_Progress);
        flex.getItems().add(flex_task_progress);

        //核算组织进度
        FlexPanelAp flex_org_progress = new FlexPanelAp();
        flex_org_progress.setKey("flex_org_progress" + i);
        flex_org_progress.setAlignItems("center");
        flex_org_progress.setJustifyContent("flex-end");
        flex_org_progress.setWidth(new LocaleString("30%"));
        LabelAp org_ProgressLab = new LabelAp();
        org_ProgressLab.setId(ORG_LABEL+i);
        org_ProgressLab.setKey(ORG_LABEL+i);
        org_ProgressLab.setStyle(labelStyle);
        org_ProgressLab.setName(new LocaleString(orgProcess + "%"));
        flex_org_progress.getItems().add(org_ProgressLab);
        // Stores the organization percentage the same way under ORG_LABEL+i.
        labelToNum.put(ORG_LABEL+i,orgProcess);
        ProgressBarAp org_Progress = new ProgressBarAp();
        org_Progress.setId(ORG_PROCESS+i);
        org_Progress.setKey(ORG_PROCESS+i);
        org_Progress.setWidth(new LocaleString("100%"));
        flex_org_progress.getItems().add(org_Progress);
        flex.getItems().add(flex_org_progress);
        return flex;
    }

    /**
     * 获取所有序时簿 及叶子节点进度 等信息
     * @param plan 月结方案
     * @return allMessage 包含 allOrgToLeafMap、allOrgToTaskprocessMap、allOrgToOrgprocessMap
     */
    private Map<String,Map> getAllOrgMessage(DynamicObject plan){
        // Returns three maps: group name to leaf org ids, group name to task percentage, and group
        // name to organization percentage.
        Map<String,Map> allMessage = new HashMap<>(3);
        // Every query below is limited to the given plan.
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        QFilter levelFilter = new QFilter("level", "=", 2);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        // 查询关联组织信息
        Map<Object, DynamicObject> secondOrgs = BusinessDataServiceHelper.loadFromCache(
                "fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf",
                new QFilter[]{planFilter, levelFilter});

        // Leaf nodes of the plan's structure; their fullname gives the group and their org field
        // gives the id used in the check-flow query.
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache(
                "fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf",
                new QFilter[]{planFilter, leafFilter});
        // The number of level-2 nodes is used only as an initial capacity for the collections
        // below.
        int size = secondOrgs.size();
        List<Object> leafOrgIds = new ArrayList<>(size);
        for (Map.Entry<Object, DynamicObject> entry : leafOrgs.entrySet()) {
            leafOrgIds.add(entry.getValue().getDynamicObject("org").getPkValue());
        }
        // Only check-flow records of the plan's leaf organizations are read.
        QFilter orgIdFilter = new QFilter("org.id", "in", leafOrgIds);

        DataSet checkFlowDs = QueryServiceHelper.queryDataSet("CloseProgressDynFormPlugin.getAllOrgMessage",
                "fcc_checkout_flow_detail", "id,org,plan,flowstatus,tasknum,successnum",
                new QFilter[]{planFilter,  orgIdFilter}, "");
        // The copy lets the same rows be read once here to collect organization ids and again
        // later to compute percentages.
        List<Long> flowOrgIds = new ArrayList<>(10);
        try (DataSet checkFlowDs2 = checkFlowDs.copy()) {
            for (Iterator checkFlowIterator = checkFlowDs2.iterator(); checkFlowIterator.hasNext(); ) {
                Row row = (Row) checkFlowIterator.next();
                //勾稽记录对应的核算组织加入到集合
                Long orgId = row.getLong("org");
                flowOrgIds.add(orgId);
            }
        }
        //根据每个核算组织对应的序时簿名称，设计key 为{组织}，值为所属同一序时簿的所有叶子组织。
        Map<String, List<Long>> allOrgToLeafMap = new HashMap<>(size);
        // The group name is the text between the first and second underscore of fullname, or
        // everything after the first underscore when there is no second one: A_B_C gives B, A_B
        // gives B, and a name without an underscore is skipped.
        for (Map.Entry<Object, DynamicObject> leafEntry : leafOrgs.entrySet()) {
            DynamicObject leafOrg = leafEntry.getValue();
            String longname = leafOrg.getString("fullname");
            String secondName = "";

            int firstUnderscoreIndex = longname.indexOf('_');
            int secondUnderscoreIndex = longname.indexOf('_', firstUnderscoreIndex + 1);
            //跳过本次循环 校验
            if(firstUnderscoreIndex == -1){
                continue;
            }
            if (secondUnderscoreIndex == -1) {
                secondName = longname.substring(firstUnderscoreIndex + 1);
            } else {
                secondName = longname.substring(firstUnderscoreIndex + 1, secondUnderscoreIndex);
            }
            // Leaves with the same group name collect their org ids in one list.
            if (allOrgToLeafMap.containsKey(secondName)) {
                allOrgToLeafMap.get(secondName).add(leafOrg.getDynamicObject("org").getLong("id"));
            } else {
                List<Long> leafIds = new ArrayList<>(allOrgToLeafMap.size());
                leafIds.add(leafOrg.getDynamicObject("org").getLong("id"));
                allOrgToLeafMap.put(secondName, leafIds);
            }
        }
        //过滤核算组织集合为空
        allOrgToLeafMap.entrySet().removeIf(entry -> {
            // Keeps only ids that have at least one check-flow record and drops groups left empty,
            // so every group shown has records.
            List filteredList = new ArrayList<>();
            for (Long id : entry.getValue()) {
                if (flowOrgIds.contains(id) ) {
                    filteredList.add(id);
                }
            }
            // The entry is updated in place, so the map keeps the filtered lists.
            entry.setValue(filteredList);
            return filteredList.isEmpty();
        });
        // This map is also what getListenerOrgs rebuilds without the filter, so the two can differ
        // in content but use the same group names.
        allMessage.put("allOrgToLeafMap",allOrgToLeafMap);
        //序时簿名字和勾稽记录现在一个篮子里
        Map<String, List<Map<String, Object>>>  allOrgToCheckFlowMap = new HashMap<>(size);
        // Each record is added to every group whose list holds its organization, as a small map of
        // tasknum, successnum and flowstatus.
        try (checkFlowDs) {
            for (Iterator checkflowIterator = checkFlowDs.iterator(); checkflowIterator.hasNext(); ) {
                Row row = (Row) checkflowIterator.next();
                Long orgId = row.getLong("org");
                int tasknum = row.getInteger("tasknum");
                int successnum = row.getInteger("successnum");
                String flowstatus =  row.getString("flowstatus");
                Map<String, Object> rowMap = new HashMap<>(3);
                rowMap.put("tasknum",tasknum);
                rowMap.put("successnum",successnum);
                rowMap.put("flowstatus",flowstatus);
                for (Map.Entry<String, List<Long>> entry : allOrgToLeafMap.entrySet()) {
                    if(entry.getValue().contains(orgId)){
                        //如果contains,说明序时簿 对应的核算组织
                        //这里直接放进去，序时簿 及对应的勾稽记录，有序时簿名字但是没有勾稽记录的 百分比是0%
                        if(allOrgToCheckFlowMap.containsKey(entry.getKey())){
                            allOrgToCheckFlowMap.get(entry.getKey()).add(rowMap);
                        }else{
                            List<Map<String, Object>> checkFlowDts = new ArrayList<>(allOrgToLeafMap.size());
                            checkFlowDts.add(rowMap);
                            allOrgToCheckFlowMap.put(entry.getKey(),checkFlowDts);
                        }
                    }
                }
            }
        }
        Map<String, Integer> allOrgToTaskprocessMap = new HashMap<>(size);
        //遍历所有allOrgToCheckFlowMap 计算各个序时簿的任务处理进度和核算组织下达相关占比，并放入篮子
        Map<String, Integer> allOrgToOrgprocessMap = new HashMap<>(size);
        // Groups without matching records are absent here and get 0 in createDynamicFlex.
        for (Map.Entry<String, List<Map<String, Object>>> entry : allOrgToCheckFlowMap.entrySet()) {
            String secondName = entry.getKey();
            List<Map<String, Object>> checkFlowDtss = entry.getValue();
            //一个序时簿对应的任务进度和已下达组织数
            Map<String,Integer> processMap = getProcessByCheckFlow(checkFlowDtss);
            allOrgToTaskprocessMap.put(secondName,processMap.get("taskpercent"));
            //核算组织下达进制百分比：（已下达的核算组织数量 / 序时簿对应组织总数）*100
            int closenum = processMap.get("orgclosenum");
            double orgpercent = 100;
            if (checkFlowDtss.size() != 0) {
                orgpercent = (double) closenum / checkFlowDtss.size() * 100;
            }
            // Rounded to the nearest integer, so 66.67 becomes 67.
            allOrgToOrgprocessMap.put(secondName,(int) Math.round(orgpercent));

        }

        allMessage.put("allOrgToTaskprocessMap",allOrgToTaskprocessMap);
        allMessage.put("allOrgToOrgprocessMap",allOrgToOrgprocessMap);
        return allMessage;
    }
    /**
     * Builds the same group-name-to-leaf-ids map as getAllOrgMessage but keeps every leaf, whether
     * or not it has check-flow records.
     */
    private Map<String,List<Long>> getListenerOrgs(DynamicObject plan){
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        // 查询叶子节点
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache(
                "fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf",
                new QFilter[]{planFilter, leafFilter});
        int size = leafOrgs.size();
        Map<String, List<Long>> allOrgToLeafMap = new HashMap<>(size);
        for (Map.Entry<Object, DynamicObject> leafEntry : leafOrgs.entrySet()) {
            DynamicObject leafOrg = leafEntry.getValue();
            String longname = leafOrg.getString("fullname");
            String secondName = "";
            // Same fullname rule as in getAllOrgMessage, so the group names match the keys cached
            // by createSecondFlex.
            int firstUnderscoreIndex = longname.indexOf('_');
            int secondUnderscoreIndex = longname.indexOf('_', firstUnderscoreIndex + 1);
            //跳过本次循环 校验
            if(firstUnderscoreIndex == -1){
                continue;
            }
            if (secondUnderscoreIndex == -1) {
                secondName = longname.substring(firstUnderscoreIndex + 1);
            } else {
                secondName = longname.substring(firstUnderscoreIndex + 1, secondUnderscoreIndex);
            }
            if (allOrgToLeafMap.containsKey(secondName)) {
                allOrgToLeafMap.get(secondName).add(leafOrg.getDynamicObject("org").getLong("id"));
            } else {
                List<Long> leafIds = new ArrayList<>(allOrgToLeafMap.size());
                leafIds.add(leafOrg.getDynamicObject("org").getLong("id"));
                allOrgToLeafMap.put(secondName, leafIds);
            }
        }
        return allOrgToLeafMap;
    }

    /**
     * 根据勾稽框架生成的进度 返回 分配任务进度、和已下达核算组织个数
     * @param checkFlowDtss 一个序时簿对应的 所有核算组织对应勾稽数据
     * @return 分配任务进度、和已下达核算组织个数
     *          根据核算组织进度条，计算规则如下：
     *         核算组织进制百分比：（已下达的核算组织数量 / 序时簿对应组织总数）* 100
     *         任务进度：已发布记录的成功数之和 / 已发布记录的任务数之和 * 100
     */
    private Map<String,Integer> getProcessByCheckFlow(List<Map<String, Object>> checkFlowDtss){
        // Returns taskpercent, the rounded share of successful tasks among released records, and
        // orgclosenum, the count of released records whose tasks all succeeded.
        Map<String,Integer> processMap = new HashMap<>(2);
        int total = 0;
        int successTotal = 0;
        int closenum = 0;
        for (Map<String, Object> checkFlow : checkFlowDtss) {
            int tasknum = (int) checkFlow.get("tasknum");
            int successnum = (int) checkFlow.get("successnum");
            String flowstatus =  (String) checkFlow.get("flowstatus");
            // Only records whose status equals the release type add to the task totals; other
            // statuses are ignored.
            if(CheckoutFlowStatusEnum.release.getType().equals(flowstatus)){
                successTotal += successnum;
                total += tasknum;
            }
            // A released record counts as closed when successnum equals tasknum, so a released
            // record with 0 tasks counts as closed too.
            if (tasknum == successnum && CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                closenum++;
            }
        }

        // With no released tasks the task percentage stays at 100.
        double taskpercent = 100;
        if (total != 0) {
            // Released tasks of 10 and 5 with 10 and 2 successes give 12 / 15 * 100 = 80.
            taskpercent = (double) successTotal / total * 100;
        }
        // Rounded to the nearest integer before being stored, e.g. 66.7 becomes 67.
        processMap.put("taskpercent",(int) Math.round(taskpercent));
        processMap.put("orgclosenum",closenum);
        return processMap;
    }

}
