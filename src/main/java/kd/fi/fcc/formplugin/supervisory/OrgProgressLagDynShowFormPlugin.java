/*
 * Shows, for the current month-close plan, up to 20 released leaf organizations with the lowest
 * task completion, grouped under their second-level organization, each with a progress bar and a
 * percentage. getAllOrgMessage reads the plan's organization structure and checkout flow rows and
 * returns three maps, which createDynamicFlex turns into nested flex panels. The same layout is
 * built twice: once as metadata in loadCustomControlMetas, and again in beforeBindData, where the
 * runtime controls are added and the bars are filled from the label-key-to-percent map that the
 * build fills. Clickable name labels are keyed "progress"+i and "progress"+i+"_"+k.
 * createSecondFlex stores each key's organization name in the page cache, so click can map a key
 * back to organization ids and open the workbench for them.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.metadata.form.Border;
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
 *
 * 组织结账进度滞后动态展示表单
 */
public class OrgProgressLagDynShowFormPlugin extends AbstractFormPlugin {
    /**
     * Prefix of the percentage label keys; the full key is this plus the group index i and the
     * leaf index k, and beforeBindData looks labels up by the same concatenation.
     */
    private static String TASK_LABEL = "lag_task_label";
    /**
     * Prefix of the progress bar keys, combined with i and k exactly like TASK_LABEL so that each
     * bar pairs with its label.
     */
    private static String TASK_PROCESS = "lag_task_progress";
    /**
     * Field on the parent view's model that holds the plan; click and showOrgForm read the plan
     * there instead of calling SupervisoryUtil.
     */
    private static final String CHECKOUT_PLAN = "checkout_plan";      //结账计划

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // 获取计划
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(null);
        // Without a plan there is nothing to query, so no custom metadata is contributed.
        if (null == plan) {
            return;
        }
        //初始化所有组织信息
        Map<String, Map> orgMessage = getAllOrgMessage(plan);
        // Filled by createSecondFlex as a side effect; it is not read afterwards in this method,
        // only needed by the signature.
        Map<String, Integer> labelToNum = new HashMap<>(20);
        // 构建动态的FlexPanelAP对象
        FlexPanelAp dynamicFlex = createDynamicFlex(orgMessage, labelToNum);
        // createDynamicFlex always returns a panel, so this branch always runs when a plan exists;
        // with no groups its item list is simply empty.
        if (dynamicFlex != null) {
            // Only the items of the built panel are taken and registered under the id of the
            // existing "flexpanelap" container, so the dynamic children are merged into that
            // designed panel.
            Map<String, Object> mapFlex = new HashMap<>();
            mapFlex.put("id", "flexpanelap");
            mapFlex.put("items", dynamicFlex.createControl().get("items"));
            e.getItems().add(mapFlex);
        }
    }

    /**
     * Keys starting with "progress" belong to the clickable organization name labels built in
     * createSecondFlex; returning a Label with this plugin as click listener routes their clicks
     * to click. Percentage labels use TASK_LABEL keys and are not matched here.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().startsWith("progress")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取计划
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(this.getView());
        if (null == plan) {
            return;
        }
        //初始化所有组织信息
        Map<String, Map> orgMessage = getAllOrgMessage(plan);
        // Collects each TASK_LABEL key with its percent while the layout is built, and the loop
        // below reads it back.
        Map<String, Integer> labelToNum = new HashMap<>(20);
        // 构建动态的FlexPanelAP对象
        FlexPanelAp dynamicFlex = createDynamicFlex(orgMessage, labelToNum);
        if (dynamicFlex != null) {
            // The built controls are appended to the existing container and indexed so that
            // getControl can find them by key in the loop that follows.
            Container dynamicAp = getControl("flexpanelap");
            dynamicAp.getItems().addAll(((Container) dynamicFlex.buildRuntimeControl()).getItems());
            this.getView().createControlIndex(dynamicAp.getItems());
        }
        // Iterates the same map instance that createDynamicFlex iterated, so i and k reproduce the
        // indices used to build the keys; for example, the second group's first leaf is
        // lag_task_label20 with bar lag_task_progress20.
        Map<String, List<Long>> allOrgToLeafMap = orgMessage.get("allOrgToLeafMap");
        int i = 1;
        for (Map.Entry<String, List<Long>> entry : allOrgToLeafMap.entrySet()) {
            List<Long> lists = entry.getValue();
            for (int k = 0; k < lists.size(); k++) {
                Label task_label = getView().getControl(TASK_LABEL + i + k);
                ProgressBar task_process_barap = getView().getControl(TASK_PROCESS + i + k);
                String taskLabelKey = task_label.getKey();
                // The metadata label already shows the percent as its name; here the runtime bar
                // gets its value and the label text is set again.
                if (labelToNum.containsKey(taskLabelKey)) {
                    task_process_barap.setPercent(labelToNum.get(taskLabelKey));
                    task_label.setText(labelToNum.get(taskLabelKey)+ "%");

                }
            }
            // Incremented once per group, matching the i++ in createDynamicFlex.
            i++;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only organization name labels react; their keys were put into the page cache with the
        // organization name during the layout build.
        if (key.startsWith("progress")) {
            // The plan is read from the parent form rather than looked up again, so this form
            // expects to be shown inside a parent with a checkout_plan field.
            DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
            if (null == plan) {
                return;
            }
            // The organization data is queried again, so the ids reflect the data at click time.
            Map<String, Map> orgMessage = getAllOrgMessage(plan);
            Map<Long, String> leafOrgIdToName = orgMessage.get("leafOrgIdToName");
            Map<String, List<Long>> allOrgToLeafMap = orgMessage.get("allOrgToLeafMap");
            // Maps every displayed name to the ids it stands for: a group name to all of its shown
            // leaf ids, and a leaf name to a one-element list with its own id. Group "East" with
            // leaves 11 and 12 gives East→[11,12], name(11)→[11] and name(12)→[12]. A later put
            // with the same name replaces the earlier entry.
            Map<String, List<Long>> listenerOrgs = new HashMap<>(allOrgToLeafMap.size() + leafOrgIdToName.size());
            for (Map.Entry<String, List<Long>> entry : allOrgToLeafMap.entrySet()) {
                String secondName = entry.getKey();
                List<Long> secondOrgIds = entry.getValue();
                listenerOrgs.put(secondName, secondOrgIds);
                for (Long orgId : secondOrgIds) {
                    List<Long> orgIds = new ArrayList<>(1);
                    orgIds.add(orgId);
                    String name = leafOrgIdToName.get(orgId);
                    listenerOrgs.put(name, orgIds);
                }
            }
            // Resolves the clicked key, such as "progress1" for a group or "progress1_0" for its
            // first leaf, to the name stored during the build.
            String orgName = this.getView().getPageCache().get(key);
            if (StringUtils.isNotEmpty(orgName)) {
                List<Long> listenerOrgIds = listenerOrgs.get(orgName);
                // An org that has since reached 100% or left the lowest 20 has no ids now.
                if (listenerOrgIds != null && listenerOrgIds.size() > 0) {
                    // The set drops duplicate ids before they are passed on as a filter.
                    this.showOrgForm(new HashSet<>(listenerOrgIds));
                }
            }
        }

    }

    /**
     * Opens the organization workbench in a new main tab with month_check as the check method, the
     * plan's month and the chosen ids as filterOrgIds; it reads the plan from the parent view
     * again, which click has already checked for null.
     */
    private void showOrgForm(Set<Long> orgIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcc_workbench_org");
        showParameter.setCustomParam("checkmethod", "month_check");
        DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
        showParameter.setCustomParam("month", plan.get("month"));
        showParameter.setCustomParam("filterOrgIds", orgIds);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 构建动态的FlexPanelAP对象
     *
     * @return FlexPanelAP对象
     */
    private FlexPanelAp createDynamicFlex(Map<String, Map> orgMessage, Map<String, Integer> labelToNum) {
        // Root panel; its items are what both callers copy into "flexpanelap".
        FlexPanelAp dynamicFlex = new FlexPanelAp();

        // 创建FlexPanelAP样式
        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setTop("10px");
        flexStyle.setPadding(flexPadding);
        dynamicFlex.setStyle(flexStyle);

        // 设置FlexPanelAP唯一标识
        dynamicFlex.setKey("dynamicflex2");

        Map<Long, Integer> leafOrgToTopProcessMap = orgMessage.get("leafOrgToTopProcessMap");
        Map<Long, String> leafOrgIdToName = orgMessage.get("leafOrgIdToName");
        Map<String, List<Long>> allOrgToLeafMap = orgMessage.get("allOrgToLeafMap");
        // Group indices start at 1 and follow the iteration order of allOrgToLeafMap; they become
        // part of every control key built below.
        int i = 1;
        for (Map.Entry<String, List<Long>> entry : allOrgToLeafMap.entrySet()) {
            Boolean isBorder = true;
            // The last group gets no dashed bottom border, so separators appear only between
            // groups; with three groups, i = 1 and 2 get a border and i = 3 does not.
            if (i == allOrgToLeafMap.size()) {
                isBorder = false;
            }
            FlexPanelAp secondFlex = createSecondFlex(i,entry.getKey(), entry.getValue(), leafOrgToTopProcessMap, leafOrgIdToName, isBorder, labelToNum);
            dynamicFlex.getItems().add(secondFlex);
            i++;
        }
        return dynamicFlex;
    }

    /**
     * Builds one row per group: a 25% column holding the clickable group name, and a 75% column
     * with one line per leaf. Each leaf line has a clickable leaf name at 40%, and a progress bar
     * with a percent label at 60%. The method also records each percent label key in labelToNum
     * and, when a view exists, each name label key and its name in the page cache.
     */
    private FlexPanelAp createSecondFlex(int i, String secondName, List<Long> leafIds, Map<Long,
            Integer> leafOrgToTopProcessMap, Map<Long, String> leafOrgIdToName, boolean isBorder, Map<String, Integer> labelToNum) {
        Style flexStyle = new Style();
        Padding flexPadding = new Padding();
        flexPadding.setRight("10px");//文本框的距离
        flexStyle.setPadding(flexPadding);

        Style labelStyle = new Style();
        Padding labelPadding = new Padding();
        labelPadding.setBottom("5px");//文本框的距离
        labelStyle.setPadding(labelPadding);

        Style flexTopStyle = new Style();
        Padding flexTopPadding = new Padding();
        flexTopPadding.setTop("10px");//文本框的距离
        flexTopStyle.setPadding(flexTopPadding);

        Style flexBottomStyle = new Style();
        Padding flexBottomPadding = new Padding();
        flexBottomPadding.setBottom("10px");//文本框的距离
        flexBottomStyle.setPadding(flexBottomPadding);

        // Dashed bottom separator, applied only when isBorder is true.
        Style borderStyle = new Style();
        Border flexBorder = new Border();
        flexBorder.setBottom("1px_dashed_#999999");
        borderStyle.setBorder(flexBorder);

        // 创建二级组织FlexPanelAP对象
        FlexPanelAp flex = new FlexPanelAp();

        // 设置FlexPanelAP唯一标识
        flex.setKey("process_flex" +i);

        // 设置FlexPanelAP方向
        flex.setDirection("row");
        // 设置FlexPanelAP 交叉轴方向的对齐方向，居中（屏幕垂直方向居中）
        flex.setAlignItems("center");
        // 设置FlexPanelAP 主轴方向的对齐方向，居中（屏幕水平方向居中）
        flex.setJustifyContent("center");

        // 设置FlexPanelAP伸展因子
        flex.setGrow(0); // flex-grow属性指定了flex 元素的伸展因子。父元素中剩余的空间将依照这个比例来分配给子元素。0表示：不伸展。
        flex.setShrink(0); // flex-shrink属性指定了flex 元素的收缩规则。flex 元素仅在默认宽度之和大于容器的时候才会发生收缩，其收缩的大小是依据flex-shrink 的值。0表示：不收缩。

        // 设置FlexPanelAP样式
        flex.setStyle(flexTopStyle);
        flex.setStyle(flexBottomStyle);
        // Height grows by 35px per leaf line; a group with 3 leaves gets 105px.
        flex.setHeight(new LocaleString(35 * leafIds.size() + "px"));

        // 设置FlexPanelAP宽
        flex.setWidth(new LocaleString("100%"));
        flex.setShrink(0);
        if (isBorder){
            flex.setStyle(borderStyle);
        }

        //组织名称Flex
        FlexPanelAp flex_org = new FlexPanelAp();

        flex_org.setKey("secondorg_flex" + i);

        // 设置FlexPanelAP 交叉轴方向的对齐方向，居中（屏幕垂直方向居中）
        flex_org.setAlignItems("center"); // 垂直居中
        flex_org.setJustifyContent("flex-start"); // 组织名称水平起始端对齐

        // 设置FlexPanelAP宽
        flex_org.setWidth(new LocaleString("25%"));
        flex_org.setStyle(flexStyle);
        flex_org.setStyle(flexTopStyle);

        LabelAp orgLab = new LabelAp();
        // Group name label key "progress"+i; onGetControl and click recognize it by the "progress"
        // prefix.
        orgLab.setId("progress" + i);
        orgLab.setKey("progress" + i);
        orgLab.setClickable(true);
        orgLab.setName(new LocaleString(secondName));

        IFormView view = this.getView();
        // The page cache needs a view; without one the labels are still built, but click cannot
        // resolve their keys to names.
        if (null != view) {
            //for click
            view.getPageCache().put("progress" + i, secondName);
        }
        // Add label to flexPanelAP
        flex_org.getItems().add(orgLab);

        // Add items to flex
        flex.getItems().add(flex_org);

        // 创建二级组织进度FlexPanelAP
        FlexPanelAp flex_name_process = new FlexPanelAp();

        // 设置FlexPanelAP唯一标识
        flex_name_process.setKey("name_process_flex" + i);

        // 设置FlexPanelAP方向
        flex_name_process.setDirection("column");

        // 设置FlexPanelAP 交叉轴方向的对齐方向
        flex_name_process.setAlignItems("center"); // 水平居中
        flex_name_process.setJustifyContent("flex-start");

        // 设置FlexPanelAP宽
        flex_name_process.setWidth(new LocaleString("75%"));

        // One line per leaf, with k starting at 0, so leaf keys are the group index followed by
        // the leaf position; group 2's third leaf gets the suffix "22", or "2_2" for its line and its
        // name, which so never meet the keys of a tenth or later group.
        for (int k = 0; k < leafIds.size(); k++) {
            // 创建进度FlexPanelAP
            FlexPanelAp flex_process = new FlexPanelAp();

            // 设置FlexPanelAP唯一标识
            flex_process.setKey("process_flex" + i + "_" + k);

            // 设置FlexPanelAP方向
            flex_process.setDirection("row");

            // 设置FlexPanelAP 交叉轴方向的对齐方向
            flex_process.setAlignItems("center"); // 垂直居中
            flex_process.setJustifyContent("flex-start");

            // 设置FlexPanelAP宽
            flex_process.setWidth(new LocaleString("100%"));

            //名称Flex
            FlexPanelAp flex_name_progress = new FlexPanelAp();

            flex_name_progress.setKey("name_flex" + i + k);

            // 设置FlexPanelAP 交叉轴方向的对齐方向，居中（屏幕垂直方向居中）
            flex_name_progress.setAlignItems("center"); // 垂直居中
            flex_name_progress.setJustifyContent("flex-start");

            // 设置FlexPanelAP宽
            flex_name_progress.setWidth(new LocaleString("40%"));
            flex_name_progress.setStyle(flexTopStyle);

            LabelAp countLab = new LabelAp();
            // The leaf name label shares the "progress" prefix with the group label, so the same
            // click handling applies to it.
            countLab.setId("progress" + i + "_" + k);
            countLab.setKey("progress" + i + "_" + k);
            countLab.setClickable(true);
            // The leaf ids here survived the filter in getAllOrgMessage, so each has a checkout
            // flow row and therefore a name in leafOrgIdToName.
            countLab.setName(new LocaleString(leafOrgIdToName.get(leafIds.get(k))));

            if (null != view) {
                //for click
                view.getPageCache().put("progress" + i + "_" + k, leafOrgIdToName.get(leafIds.get(k)));
            }

            // Add label to flexPanelAP
            flex_name_progress.getItems().add(countLab);
            flex_process.getItems().add(flex_name_progress);

            //任务进度Flex
            FlexPanelAp flex_task_progress = new FlexPanelAp();

            flex_task_progress.setKey("count_flex" + i + k);

            flex_task_progress.setDirection("row");
            flex_task_progress.setAlignItems("center");
            flex_task_progress.setJustifyContent("flex_start");

            // 设置FlexPanelAP宽
            flex_task_progress.setWidth(new LocaleString("60%"));

            flex_task_progress.setStyle(flexStyle);

            ProgressBarAp task_Progress = new ProgressBarAp();
            task_Progress.setId(TASK_PROCESS + i + k);
            task_Progress.setKey(TASK_PROCESS + i + k);
            task_Progress.setWidth(new LocaleString("75%"));
            task_Progress.setStyle(flexStyle);

            // 进度条放在显示Label前面
            flex_task_progress.getItems().add(task_Progress);
            //进度条显示Label
            LabelAp task_ProgressLab = new LabelAp();
            task_ProgressLab.setId(TASK_LABEL + i + k);
            task_ProgressLab.setKey(TASK_LABEL + i + k);
            task_ProgressLab.setStyle(labelStyle);
            // Initial text from metadata; every id here is a key of leafOrgToTopProcessMap,
            // because all other ids were removed from the group lists.
            task_ProgressLab.setName(new LocaleString(leafOrgToTopProcessMap.get(leafIds.get(k)) + "%"));

            flex_task_progress.getItems().add(task_ProgressLab);

            // Remembered so that beforeBindData can set the runtime bar and label for this key.
            labelToNum.put(TASK_LABEL + i + k, leafOrgToTopProcessMap.get(leafIds.get(k)));

            flex_process.getItems().add(flex_task_progress);

            flex_name_process.getItems().add(flex_process);
        }





        // Add items to flex
        flex.getItems().add(flex_name_process);



        return flex;
    }

    /**
     * 获取所有组织信息返回值为：
     * map{
     * leafOrgToTopProcessMap:key-Long->组织id ；value-Integer->百分比
     * leafOrgIdToName:key-Long->组织id；value-String->组织名称
     * allOrgToLeafMap:key-String->二级组织名称；value-List<Long>->所属组织的list
     * }
     *
     * @param plan 结账计划
     * @return 组织信息map
     */
    private Map<String, Map> getAllOrgMessage(DynamicObject plan) {
        //汇总上述三个组织信息map
        Map<String, Map> allMessage = new HashMap<>(3);
        // The same plan filter field is used for both the structure entity and the checkout flow
        // entity.
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        // Level-2 nodes are only counted here, and the count serves as the initial capacity for
        // the collections below.
        QFilter levelFilter = new QFilter("level", "=", 2);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        Map<Object, DynamicObject> secondOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure", "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{planFilter, levelFilter});
        // Leaf nodes of the plan's structure; their org ids limit the checkout flow query.
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure", "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{planFilter, leafFilter});
        //二级组织的个数
        int size = secondOrgs.size();
        //所有叶子组织的id集合
        List<Object> leafOrgIds = new ArrayList<>(size);
        for (Map.Entry<Object, DynamicObject> entry : leafOrgs.entrySet()) {
            leafOrgIds.add(entry.getValue().getDynamicObject("org").getPkValue());
        }
        QFilter orgIdFilter = new QFilter("org.id", "in", leafOrgIds);
        // Only checkout flow rows with the release status are read, so organizations without such
        // a row never appear on the form.
        orgIdFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());

        // Rows are copied into plain maps so the DataSet is iterated once, while the rows are used
        // twice: for percentages and for names.
        List<Map<String, Object>> checkFlowDts = new ArrayList<>(10);
        try (DataSet checkFlowDs = QueryServiceHelper.queryDataSet("OrgProgressLagDynFormPlugin.getAllOrgMessage", "fcc_checkout_flow_detail", "org,org.name,plan,tasknum,successnum",
                new QFilter[]{planFilter, orgIdFilter}, "")) {
            Iterator checkflowIterator = checkFlowDs.iterator();
            while (checkflowIterator.hasNext()) {
                Row row = (Row) checkflowIterator.next();
                int tasknum = row.getInteger("tasknum");
                int successnum = row.getInteger("successnum");
                Long org = row.getLong("org");
                String orgname = row.getString("org.name");
                Map<String, Object> rowMap = new HashMap<>(4);
                rowMap.put("org", org);
                rowMap.put("org.name", orgname);
                rowMap.put("tasknum", tasknum);
                rowMap.put("successnum", successnum);
                checkFlowDts.add(rowMap);
            }
        }
        // 获取所有二级组织名称与子节点集合对应的map
        Map<String, List<Long>> allOrgToLeafMap = new HashMap<>(size);
        // Groups leaf org ids by the second segment of the node's fullname, which is the part
        // after the first underscore up to the next one. "A_B_C" groups under "B" and "A_B" also
        // groups under "B"; a fullname without an underscore is skipped.
        for (Map.Entry<Object, DynamicObject> leafEntry : leafOrgs.entrySet()) {
            DynamicObject leafOrg = leafEntry.getValue();
            String longname = leafOrg.getString("fullname");
            String secondName = "";
            int firstUnderscoreIndex = longname.indexOf('_');
            int secondUnderscoreIndex = longname.indexOf('_', firstUnderscoreIndex + 1);
            if (firstUnderscoreIndex == -1) {
                continue;
            } else if (secondUnderscoreIndex == -1) {
                secondName = longname.substring(firstUnderscoreIndex + 1);
            } else {
                secondName = longname.substring(firstUnderscoreIndex + 1, secondUnderscoreIndex);
            }
            // Leaves that share a second segment are appended to one list.
            if (allOrgToLeafMap.containsKey(secondName)) {
                allOrgToLeafMap.get(secondName).add(leafOrg.getDynamicObject("org").getLong("id"));
            } else {
                List<Long> leafIds = new ArrayList<>(allOrgToLeafMap.size());
                leafIds.add(leafOrg.getDynamicObject("org").getLong("id"));
                allOrgToLeafMap.put(secondName, leafIds);
            }
        }

        //通过结账流程控制表按照任务进度百分比获取前20的组织id与其进度
        Map<Long, Integer> leafOrgToTopProcessMap = getProcessByCheckFlow(checkFlowDts);

        //将leafOrgToTopProcessMap中key-组织id的键提取出来，然后通过这些组织id找到这些组织的名称返回出来-》leafOrgIdToName
        List<Long> keyList = new ArrayList<>(leafOrgToTopProcessMap.keySet());
        allMessage.put("leafOrgToTopProcessMap", leafOrgToTopProcessMap);
        Map<Long, String> leafOrgIdToName = new HashMap<>(size);
        // Names come from every checkout flow row, not only the top 20; if an org has several
        // rows, the name from the last row read wins.
        for (Map<String, Object> checkFlow : checkFlowDts) {
            Long orgId = (Long) checkFlow.get("org");
            String orgName = (String) checkFlow.get("org.name");
            leafOrgIdToName.put(orgId, orgName);
        }
        allMessage.put("leafOrgIdToName", leafOrgIdToName);
        //根据allOrgToLeafMap剔除其中子组织结账率不在前20的二级组织名称
        Iterator<Map.Entry<String, List<Long>>> iterator = allOrgToLeafMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> entry = iterator.next();
            List<Long> ids = entry.getValue();
            ids.retainAll(keyList);
            if (ids.size() == 0) {
                iterator.remove();
            }
        }
        allMessage.put("allOrgToLeafMap", allOrgToLeafMap);
        return allMessage;
    }

    /**
     * 通过流程控制表，获取进度最低的前20个未完成组织id与其对应的结账百分比map
     *
     * @return key-组织id，value：百分比
     */
    private Map<Long, Integer> getProcessByCheckFlow(List<Map<String, Object>> checkFlowDtss) {
        Map<Long, Integer> processMap = new HashMap<>(2);
        for (Map<String, Object> checkFlow : checkFlowDtss) {
            Long orgId = (Long) checkFlow.get("org");
            int tasknum = (Integer) checkFlow.get("tasknum");
            int successnum = (Integer) checkFlow.get("successnum");
            // A flow with zero tasks counts as 100%, so the under-100 rule excludes it later. With
            // 3 of 8 tasks done, the value is 37.5, which rounds to 38. If one org has several
            // rows, the last row's percent replaces the earlier ones.
            double taskpercent = 100;
            if (tasknum != 0) {
                taskpercent = (((double) successnum / tasknum) * 100);
            }
            // Math.round rounds .5 upward, so 99.5 becomes 100 and is then treated as finished.
            processMap.put(orgId, (int) Math.round(taskpercent));
        }
        LinkedHashMap<Long, Integer> sortedMap = sortByValue(processMap);
        return getTopTwenty(sortedMap);
    }

    /**
     * 对处理百分比map按值升序排序，返回排序过后的map
     *
     * @param map 进度百分比map
     * @return 进度百分比map
     */
    private LinkedHashMap<Long, Integer> sortByValue(Map<Long, Integer> map) {
        // Sorts ascending by percent and collects into a LinkedHashMap so the order is kept. The
        // merge function never fires because the keys come from a map. Ties keep the source map's
        // iteration order, since the stream sort is stable.
        return map.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue())
                .collect(Collectors
                        .toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    }

    /**
     * 返回该map中前20个进度未满100的值
     *
     * @param map 进度百分比map
     * @return 进度百分比map
     */
    private LinkedHashMap<Long, Integer> getTopTwenty(Map<Long, Integer> map) {
        // Walks the ascending map, skipping entries at 100 or more and stopping after 20 are kept.
        // Values 10, 10, 55, 100 keep three entries; 25 entries under 100 keep the 20 lowest.
        LinkedHashMap<Long, Integer> topMap = new LinkedHashMap<>();
        int count = 0;
        for (Map.Entry<Long, Integer> entry : map.entrySet()) {
            if (count < 20) {
                int donePercent = entry.getValue();
                if (donePercent < 100) {
                    topMap.put(entry.getKey(), entry.getValue());
                    count++;
                }
            } else {
                break;
            }
        }
        return topMap;
    }

}
