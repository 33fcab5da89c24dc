/*
 * Drives the list of checkout flow detail rows opened from a checkout plan or a checkout flow,
 * limiting which rows, plans and organizations can be seen. filterContainerInit runs first and
 * stores the caller's sourceFlag and the plan id as strings in the page cache. The F7 selection,
 * the pre-operation checks and setFilter all read that cached planId back and parse it.
 * Organization limits come from getCheckoutViewOrgIds, which collects the enabled leaf
 * organizations of the plan's view that the user has permission for. setFilter then narrows the
 * list to one flow date chosen from the plan's method.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 核查流水明细列表
 */
public class CheckoutFlowDetailListPlugin extends AbstractListPlugin {

    /**
     * Any sourceFlag that starts with this value counts as entry from a plan, so both this key and
     * fcc_checkout_plan_field match.
     */
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";

    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_CHECKOUT_FLOW = "fcc_checkout_flow";


    /**
     * 过滤面板F7过滤
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        // 列表界面参数
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 页面传递自定义参数
        final Map<String, Object> params = formShowParameter.getCustomParams();
        // Only the string form of the flag is compared; a missing flag leaves both F7 lists
        // unrestricted.
        Object sourceFlag = params.get("sourceFlag");
        // 从计划或核查流水进入时，限制可选的计划和组织
        if (sourceFlag != null && (sourceFlag.toString().startsWith(FCC_CHECKOUT_PLAN) || FCC_CHECKOUT_FLOW.equals(sourceFlag.toString()))) {
            String fieldName = args.getFieldName();
            if ("plan.id".equals(fieldName)) {
                // Only plans with status A are offered, which fits beforeDoOperation refusing to
                // confirm against a plan in status B.
                args.addCustomQFilter(new QFilter("planstatus", "=", "A"));
            } else if ("org.id".equals(fieldName)) {
                args.getCustomParams().put("isIncludeAllSub", true);
                // This relies on filterContainerInit having cached planId; the value is passed to
                // Long.parseLong, so it must be a numeric string.
                String planId = getPageCache().get("planId");
                List<Long> viewOrgIds = this.getCheckoutViewOrgIds(Long.parseLong(planId));
                QFilter qFilter = new QFilter("id", "in", viewOrgIds);
                args.addCustomQFilter(qFilter);
            }
        }
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * 根据计划所用视图获取启用的末级组织架构
     *
     * @param planId
     */
    private Map<Object, DynamicObject> getEnableLeafOrgByView(long planId) {
        // viewid stays null unless the plan has its own fcc_org_structure row with a view, and
        // that null later chooses the default view.
        Long viewid = null;
        // 获取当前用户当前功能下所有有权限的组织
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), "fcc", "fcc_checkout_flow_detail", "47150e89000000ac");
        // A planid of 0 skips the plan-specific lookup and falls through to the default view.
        if (planId != 0) {
            DynamicObject orgStructure = BusinessDataServiceHelper.loadSingleFromCache("fcc_org_structure", new QFilter[]{new QFilter("plan", "=", planId)});
            if (null != orgStructure) {
                DynamicObject view = orgStructure.getDynamicObject("view");
                if (null != view) {
                    viewid = view.getLong("id");
                }
            }
        }
        String orgStrucEntity = "bos_org_structure";
        // Example: a plan whose structure names a view is queried in fcc_org_structure for that
        // view; otherwise bos_org_structure is queried with CheckOutViewUtil's default view.
        if (viewid == null) {
            viewid = CheckOutViewUtil.getDefaultView();
        } else {
            orgStrucEntity = "fcc_org_structure";
        }
        QFilter qFilter = new QFilter("view", "=", viewid);
        // Only leaf nodes whose organization is enabled are kept, so parent organizations never
        // reach the org filters.
        qFilter.and("isleaf", "=", "1");
        qFilter.and("org.enable", "=", "1");
        // The permitted-org restriction is added only when the user lacks permission for all
        // organizations.
        if (!permOrgs.hasAllOrgPerm()) {
            qFilter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        // 财务组织查询字段
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        // 按照字段查询过滤组织架构
        return BusinessDataServiceHelper.loadFromCache(orgStrucEntity, selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 列头过滤面板过滤
     * @param args 过滤数据
     */
    @Override
    public void filterColumnSetFilter(final SetFilterEvent args) {
        // Unlike the filter panel, the column header filter takes the plan id from the caller's
        // planid custom parameter as a Long, not from the page cache.
        super.filterColumnSetFilter(args);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        final Map<String, Object> params = formShowParameter.getCustomParams();
        String fieldName = args.getFieldName();
        if ("org.id".equals(fieldName)) {
            Long planid = (Long) params.get("planid");
            List<Long> viewOrgIds = this.getCheckoutViewOrgIds(planid == null ? 0L : planid);
            QFilter qFilter = new QFilter("id", "in", viewOrgIds);
            args.addCustomQFilter(qFilter);
        }   
    }

    /**
     * 根据计划所用视图获取组织
     *
     * @param planid
     */
    public List<Long> getCheckoutViewOrgIds(long planid) {
        Map<Object, DynamicObject> orgStructures = getEnableLeafOrgByView(planid);
        // Each structure row becomes its org id, so an org found in two rows appears twice; no
        // matching rows give an empty list and therefore an empty "in" condition.
        return orgStructures.values().stream().map(
                dynamicObject -> dynamicObject.getLong("org.id")
        ).collect(Collectors.toList());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        final Map<String, Object> params = formShowParameter.getCustomParams();
        Object sourceFlag = params.get("sourceFlag");
        Long planid = (Long) params.get("planid");
        // A cached sourceFlag marks that the defaults were already applied, so they are set only
        // on the first init of the page.
        String cachedSourceFlag = getPageCache().get("sourceFlag");
        // 首次从计划或核查流水进入时设置过滤面板默认值
        if (StringUtils.isEmpty(cachedSourceFlag) && sourceFlag != null && (sourceFlag.toString().startsWith(FCC_CHECKOUT_PLAN) || sourceFlag.toString().equals(FCC_CHECKOUT_FLOW))) {
            getPageCache().put("sourceFlag", sourceFlag.toString());
            // The plan id is stored as a string; every later read parses it.
            getPageCache().put("planId", params.get("planid").toString());
            FilterColumn planidFilter = args.getFilterColumn("plan.id");
            planidFilter.setDefaultValue(String.valueOf(planid));
            // 核查流水可能查询已核查，也可能未核查，查询全部即可
            FilterColumn flowstatusFilter = args.getFilterColumn("flowstatus");
            // Entry from fcc_checkout_plan_field uses the caller's flowstatus as the single
            // default; any other plan or flow entry defaults to both statuses 1 and 2.
            if (sourceFlag.equals("fcc_checkout_plan_field")) {
                String flowstatus = params.get("flowstatus").toString();
                flowstatusFilter.setDefaultValues(new Object[]{flowstatus});
            } else {
                List<Object> defaultParams = new ArrayList<>(2);
                defaultParams.add("1");
                defaultParams.add("2");
                flowstatusFilter.setDefaultValues(defaultParams);
            }
            FilterColumn orgidFilter = args.getFilterColumn("org.id");
            // The org filter starts empty; the visible orgs are still limited by the F7 filter and
            // setFilter.
            orgidFilter.setDefaultValue(null);
        } else {
            // 获取过滤面板-计划
            FilterColumn filterColumn = args.getFilterColumn("plan.id");
            // On later inits, the plan id is recovered from the first value currently set on the
            // plan.id filter, when it holds one, and cached again, so later reads see the plan now
            // chosen.
            ControlFilters controlFilters = filterColumn.getContext().getControlFilters();
            if (controlFilters != null) {
                Map<String, ControlFilter> filters = controlFilters.getFilters();
                if (filters.containsKey("plan.id") && !filters.get("plan.id").getValue().isEmpty()) {
                    ControlFilter controlFilter = filters.get("plan.id");
                    String planId = controlFilter.getValue().get(0).toString();
                    getPageCache().put("planId", planId);
                    filterColumn.setDefaultValue(controlFilter.getValue().get(0).toString());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 核对、取消核对前校验计划
        if ("confirm".equals(operateKey) || "canconfirm".equals(operateKey)) {
            // Confirm and cancel-confirm both check the cached plan before running.
            String planId = getPageCache().get("planId");
            Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(new Object[]{planId}, FCC_CHECKOUT_PLAN);
            // The loaded map is keyed by the numeric id, so the cached string is parsed before the
            // lookup; with no plan cached, no plan is found.
            DynamicObject plan = StringUtils.isEmpty(planId) ? null : plans.get(Long.parseLong(planId));
            if (plan == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到计划，请刷新后重试。", "CheckoutFlowDetailListPlugin_0", "fi-fcc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 查询所绑定计划的状态
            if ("B".equals(plan.getString("planstatus"))) {
                // A plan in status B blocks the operation, and the operation is cancelled.
                this.getView().showTipNotification(ResManager.loadKDString("计划已发布，请刷新后重试。", "CheckoutFlowDetailListPlugin_1", "fi-fcc-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Every operation except refresh is followed by a refresh so the list shows the changed
        // rows; skipping refresh keeps the refresh it starts from starting another.
        if (!"refresh".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 在这里添加查询条件
        String planId = getPageCache().get("planId");
        // 未选计划时只按默认视图的组织过滤
        if (StringUtils.isEmpty(planId)) {
            e.addCustomQFilter(new QFilter("org.id", "in", this.getCheckoutViewOrgIds(0L)));
            return;
        }
        List<Long> viewOrgIds = this.getCheckoutViewOrgIds(Long.parseLong(planId));
        QFilter qFilter = new QFilter("org.id", "in", viewOrgIds);
        qFilter.and("plan", "=", Long.valueOf(planId));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, FCC_CHECKOUT_PLAN);
        String method = plan.getString("method");
        // A month-end plan shows only rows whose flowdate equals the plan's month value.
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            qFilter.and(new QFilter("flowdate", "=", plan.getDate("month")));
        } else {
            Date startDate = plan.getDate("startdate");
            Date currentDate = DateUtils.getCurrentDate();
            // Example: a start date after today filters on that start date; otherwise the newest
            // flowdate on or before today is searched for.
            if (startDate.after(currentDate)) {
                qFilter.and(new QFilter("flowdate", "=", startDate));
            } else {
                // 取不晚于当前日期的最近一个流水日期
                QFilter notAfterTodayFilter = new QFilter("flowdate", "<=", DateUtils.getCurrentDate());
                // qFilter already holds the org and plan conditions, so this single row sorted by
                // flowdate descending gives the latest date within this plan; if none exists, no
                // date condition is added.
                DynamicObject[] flowDateDescs = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "id,flowdate", new QFilter[]{qFilter, notAfterTodayFilter}, "flowdate desc", 1);
                if (flowDateDescs.length > 0) {
                    qFilter.and(new QFilter("flowdate", "=", flowDateDescs[0].getDate("flowdate")));
                }
            }
        }
        e.addCustomQFilter(qFilter);
    }
}
