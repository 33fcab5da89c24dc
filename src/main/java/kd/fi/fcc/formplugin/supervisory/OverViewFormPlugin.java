/*
 * Fills the supervisory overview for the plan selected in the checkout_plan field and lets the
 * user drill into the organisations behind each count. Before binding, getAllOrgMessage takes the
 * leaf org-structure nodes of the plan and reads their checkout flow detail rows. It counts closed
 * and unfinished rows, the closed ratio, the total task count and the task completion percentage.
 * beforeBindData writes these to labels and a progress bar and stores the two org id sets as JSON
 * in the page cache, where click reads them back to open the org workbench. pageRelease clears the
 * user's planId app-cache entry once only one fcc_supervisory page is still open.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.formplugin.util.SupervisoryUtil;

/**
 * @Description 总览表单插件 -- 已结审结查表
 */
public class OverViewFormPlugin extends AbstractFormPlugin {
    /**
     * These keys serve as both control keys on the form and keys in the map returned by
     * getAllOrgMessage, so one constant links each computed value to its control.
     */
    private static String CLOSEORGNUM = "closeorgnum";
    private static String NOTCLOSEORGNUM = "notcloseorgnum";
    private static String CLOSEORGRATE = "closeorgrate";
    private static String TOTALTASKNUM = "totaltasknum";
    private static String TASKRATE = "taskrate";
    /**
     * Page-cache keys under which beforeBindData stores the closed and unfinished org id sets as
     * JSON for click to read back.
     */
    private static String CLOSEORGS = "closeOrgs";
    private static String NOTCLOSEORGS = "notCloseOrgs";
    private static final String CHECKOUT_PLAN = "checkout_plan";
    private static String FCC_SUPERVISORY = "fcc_supervisory";
    /**
     * Same strings as CLOSEORGNUM and NOTCLOSEORGNUM, so the clickable labels are the count labels
     * themselves.
     */
    private static final String LAB_CLOSEORGNUM="closeorgnum";
    private static final String LAB_NOTCLOSEORGNUM="notcloseorgnum";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only reacts to keys registered here; a label left out would never open the org
        // page.
        addClickListeners(LAB_CLOSEORGNUM, LAB_NOTCLOSEORGNUM);
    }

    /**
     * 在绑定数据之前调用该方法
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取检查方案
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN);
        // Without a plan the labels keep their design-time text and nothing is cached, so later
        // clicks find an empty cache and return early.
        if (null == plan) {
            return;
        }
        //获取所有机构相关信息
        Map<String, Object> orgMessage = getAllOrgMessage(plan);

        //已审结组织数
        Label closeOrgNum_label = this.getView().getControl(CLOSEORGNUM);
        closeOrgNum_label.setText((String) orgMessage.get(CLOSEORGNUM));

        //未完成组织数
        Label notCloseOrgNum_label = this.getView().getControl(NOTCLOSEORGNUM);
        notCloseOrgNum_label.setText((String) orgMessage.get(NOTCLOSEORGNUM));

        //已审结无缺陷组织占比
        Label closeOrgRate_label = this.getView().getControl(CLOSEORGRATE);
        closeOrgRate_label.setText((String) orgMessage.get(CLOSEORGRATE));

        //总任务数
        Label totalTaskNum_label = this.getView().getControl(TOTALTASKNUM);
        totalTaskNum_label.setText((String) orgMessage.get(TOTALTASKNUM));

        //任务执行完成率
        ProgressBar taskrate_barap = this.getView().getControl(TASKRATE);
        // TASKRATE is stored as an Integer, so the cast unboxes it straight into the percent
        // value.
        taskrate_barap.setPercent((int) orgMessage.get(TASKRATE));

        //存入缓存，点击标签时跳到机构页面
        Set<Long> closeOrgs = (Set<Long>) orgMessage.get(CLOSEORGS);
        // The page cache holds strings, so the set is stored as JSON and parsed back in click.
        this.getView().getPageCache().put(CLOSEORGS, SerializationUtils.toJsonString(closeOrgs));
        Set<Long> notCloseOrgs = (Set<Long>) orgMessage.get(NOTCLOSEORGS);
        this.getView().getPageCache().put(NOTCLOSEORGS, SerializationUtils.toJsonString(notCloseOrgs));

    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // 获取点击的控件
        String key = control.getKey();

        if (LAB_CLOSEORGNUM.equals(key)) {
            //已审结组织数
            String closeOrgsStr = this.getView().getPageCache().get(CLOSEORGS);
            // Empty when beforeBindData returned early because no plan was selected.
            if (StringUtils.isEmpty(closeOrgsStr)) {
                return;
            }
            Set<Long> closeOrgs = (Set<Long>) SerializationUtils.fromJsonString(closeOrgsStr, Set.class);
            // An empty group opens nothing instead of showing an empty org page.
            if (closeOrgs.isEmpty()) {
                return;
            }
            showOrgForm(closeOrgs);

        }else if (LAB_NOTCLOSEORGNUM.equals(key)) {
            //未完成组织数
            String notCloseOrgsStr = this.getView().getPageCache().get(NOTCLOSEORGS);
            if (StringUtils.isEmpty(notCloseOrgsStr)) {
                return;
            }
            Set<Long> notCloseOrgs = (Set<Long>) SerializationUtils.fromJsonString(notCloseOrgsStr, Set.class);
            if (notCloseOrgs.isEmpty()) {
                return;
            }
            showOrgForm(notCloseOrgs);
        }
    }

    /**
     * 跳转到机构检查执行结果页面
     */
    private void showOrgForm(Set<Long> orgIds) {
        FormShowParameter showParameter = new FormShowParameter();
        // The target page receives month_check, the plan's month and the chosen org ids as custom
        // parameters.
        showParameter.setFormId("fcc_workbench_org");
        // 自定义参数，核对方式为月度核对
        showParameter.setCustomParam("checkmethod", "month_check");
        //获取页面的检查方案
        DynamicObject plan = (DynamicObject) this.getView().getModel().getValue(CHECKOUT_PLAN);
        // 自定义参数,传入方案的月份
        showParameter.setCustomParam("month", plan.get("month"));
        // 自定义参数,传入已审结或未完成的机构id
        showParameter.setCustomParam("filterOrgIds", orgIds);
        // Opens in a new main tab, leaving this overview open.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 调用showForm()方法打开机构页面
        this.getView().showForm(showParameter);
    }

    /**
     * 添加pageRelease()方法,清理缓存
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Collects the form id of every page open in the session, so the number of open
        // supervisory pages can be counted.
        List<String> formList = new ArrayList<>(10);

        //获取主页面的页签控件
        Tab tab = this.getView().getMainView().getControl("tabap");
        // 获取TAB页签内的每个标签
        List<Control> applist = tab.getItems();
        // Walks each app tab of the main view ("tabap"), then each page tab inside that app
        // ("_submaintab_"), and resolves each key to a view through the session.
        for (Control c : applist) {
            // 标签的key.应用的Id
            String appId = c.getKey();
            // 获取会话
            SessionManager sm = SessionManager.getCurrent();
            // 获取子页面视图，即应用界面
            IFormView formView = sm.getView(appId);
            // An app tab with no live view in the session has no pages to inspect.
            if (formView == null) {
                continue;
            }
            // 获取应用内的 Tab
            Tab subMainTab = formView.getControl("_submaintab_");
            List<Control> pagelist = subMainTab.getItems();
            for (Control con : pagelist) {
                // 获取标签页的 Key 值
                String pageId = con.getKey();
                // 调用SessionManager.getView()方法取得对应的子页面视图pageView
                IFormView pageView = sm.getView(pageId);
                if (pageView != null) {
                    // 通过 FormShowParameter 拿到 pageId 的 FormId
                    FormShowParameter fpage = pageView.getFormShowParameter();
                    String form = fpage.getFormId();
                    formList.add(form);
                }
            }
        }
        int frequency = Collections.frequency(formList, FCC_SUPERVISORY);
        // Only when exactly one open page has form id fcc_supervisory is the user's planId entry
        // removed; while more remain it is kept for them.
        if (1 == frequency) {
            //清除方案缓存
            IAppCache appCache = AppCache.get("fi_fcc_supervison");
            appCache.remove(SupervisoryUtil.getPlanIdKey());
        }

    }


    /**
     * 获取所有机构相关信息
     */
    private Map<String, Object> getAllOrgMessage(DynamicObject plan) {
        Map<String, Object> allMessage = new HashMap<>(6);
        // Both the org-structure lookup and the flow-detail query are limited to the current plan.
        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        //只获取明细机构
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        //从缓存中把明细机构加载进来
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure", "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{planFilter, leafFilter});
        List<Object> leafOrgIds = new ArrayList<>(leafOrgs.size());
        for (Map.Entry<Object, DynamicObject> entry : leafOrgs.entrySet()) {
            leafOrgIds.add(entry.getValue().getDynamicObject("org").getPkValue());
        }
        QFilter orgIdFilter = new QFilter("org.id", "in", leafOrgIds);
        //存放数据
        List<Map<String, Object>> checkFlowDts = new ArrayList<>(10);

        //存放已结审机构Id
        Set<Long> closeOrgs = new HashSet<>(10);
        //存放未完成机构Id
        Set<Long> notCloseOrgs = new HashSet<>(10);


        // 查询核对流水明细数据集
        try (DataSet checkFlowDs = QueryServiceHelper.queryDataSet("DataOverviewFormPlugin.getAllOrgMessage",
                "fcc_checkout_flow_detail", "org,tasknum,successnum,flowstatus",
                new QFilter[]{planFilter, orgIdFilter}, "")) {
            // First pass: copies each row into a map for the counting loop and puts the row's org id
            // into exactly one of the two sets. A row counts as closed only when every task succeeded
            // and flowstatus equals the release type.
            Iterator checkflowIterator = checkFlowDs.iterator();
            while (checkflowIterator.hasNext()) {
                Row row = (Row) checkflowIterator.next();
                int tasknum = row.getInteger("tasknum");
                int successnum = row.getInteger("successnum");
                String flowstatus = row.getString("flowstatus");
                Map<String, Object> rowMap = new HashMap<>(3);
                rowMap.put("tasknum", tasknum);
                rowMap.put("successnum", successnum);
                rowMap.put("flowstatus", flowstatus);
                checkFlowDts.add(rowMap);
                //分组
                if (tasknum == successnum && CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                    closeOrgs.add(row.getLong("org"));
                } else {
                    notCloseOrgs.add(row.getLong("org"));
                }
            }
        }
        allMessage.put(CLOSEORGS, closeOrgs);
        allMessage.put(NOTCLOSEORGS, notCloseOrgs);

        int closeOrgNum = 0;
        int notCloseOrgNum = 0;

        //总任务数
        int totalTaskNum = 0;

        //总任务成功数
        int totalSuccessTaskNum = 0;
        //遍历数据
        for (Map<String, Object> checkFlow : checkFlowDts) {
            int tasknum = (Integer) checkFlow.get("tasknum");
            int successnum = (Integer) checkFlow.get("successnum");
            String flowstatus = (String) checkFlow.get("flowstatus");
            // 进行流转状态和成功数判断,组装已审结数
            if ((tasknum == successnum) && CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                closeOrgNum++;
            }
            //总任务数
            if (CheckoutFlowStatusEnum.release.getType().equals(flowstatus)) {
                totalTaskNum += tasknum;
                totalSuccessTaskNum += successnum;
            }
        }
        // Everything not closed, released or not, counts as unfinished.
        notCloseOrgNum = checkFlowDts.size() - closeOrgNum;
        allMessage.put(CLOSEORGNUM, String.valueOf(closeOrgNum));
        allMessage.put(NOTCLOSEORGNUM, String.valueOf(notCloseOrgNum));
        //已审结无缺陷机构占比
        double percentage = 100.0;
        // With no rows the rate shows 100% rather than dividing by zero.
        if (checkFlowDts.size() != 0) {
            percentage = (double) closeOrgNum / checkFlowDts.size() * 100;
        }
        //创建DecimalFormat对象，并指定保留一位小数
        DecimalFormat df = new DecimalFormat("#.#");
        //格式化百分比
        String formattedPercentage = df.format(percentage);
        allMessage.put(CLOSEORGRATE, formattedPercentage + "%");

        //任务执行完成率
        double taskpercent = 100.0;
        // With no released tasks the bar shows 100 rather than dividing by zero.
        if (totalTaskNum != 0) {
            taskpercent = (double) totalSuccessTaskNum / totalTaskNum * 100;
        }
        //将任务百分比四舍五入为整数
        allMessage.put(TASKRATE, (int) Math.round(taskpercent));
        //总任务数
        allMessage.put(TOTALTASKNUM, String.valueOf(totalTaskNum));
        return allMessage;
    }

}
