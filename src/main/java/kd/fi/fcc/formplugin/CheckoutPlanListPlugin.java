/*
 * Adds per-status counts of checkout flow records to each page of checkout plans, and drives the
 * list's copy, release, unrelease and flow-confirm actions. A wrapped list data provider fills the
 * in-memory fields unconfirmednum, confirmnum, releasenum and orgnum on each loaded plan. Toolbar
 * clicks and operations are checked for the selection, then often cancelled and replaced by a
 * confirm box or a modal form; its callback re-invokes the same operation, with the user's answer
 * carried in an OperateOption. Copy runs as a chain: beforeDoOperation asks, confirmCallBack
 * stores the answer in the page cache and re-invokes copy, and beforeShowBill stores the source
 * plan id. A later refresh, while the view's return data is "copyclose", dispatches a background
 * job built from those page-cache values.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;

/**
 * 结账计划列表页
 */
public class CheckoutPlanListPlugin extends AbstractListPlugin {

    /**
     * Entity id of the plan itself; plans are loaded by this id on hyperlink, toolbar and
     * operation paths.
     */
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    /**
     * Callback ids for the two confirm boxes; confirmCallBack tells them apart by these values.
     */
    private static final String COPY_PLAN_CALLBACK = "copyPlanCallback";
    private static final String RELEASE_PLAN_CALLBACK = "releasePlanCallback";
    /**
     * Used both as the OperateOption variable that marks a copy as already confirmed and as the
     * page-cache key for the user's answer.
     */
    private static final String PARAM_AFTER_CONFIRM = "afterCopyConfirm";

    /**
     * Swaps in an anonymous ListDataProvider so every page the grid loads passes through
     * setUnconfirmedNum before it is shown.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The base provider loads the page, and the counts are then set directly on these
                // objects for display only; nothing here saves them.
                DynamicObjectCollection data = super.getData(start, limit);
                if (data.isEmpty()) {
                    return data;
                }

                List<Object> ids = new ArrayList<>();
                data.forEach(v -> ids.add(v.getPkValue()));

                // The counts are skipped when the list is opened as an F7 selector with form id
                // bos_listf7. The size test is always true after the empty check above.
                if (!"bos_listf7".equalsIgnoreCase(CheckoutPlanListPlugin.this.getView().getFormShowParameter().getFormId())
                        && ids.size() > 0) {
                    setUnconfirmedNum(data, ids);
                }
                return data;
            }
        });
    }

    /**
     * Computes flow counts for the plans on the current page. Each plan gets a flow date:
     * month-end plans use their month field, day-end plans use the latest flowdate in the detail
     * table, and year-end plans get none, so they are filtered by plan alone. Plans with rows in
     * their own org structure are counted against that structure's leaf orgs. The rest are counted
     * against the leaf orgs of the default view.
     */
    private void setUnconfirmedNum(DynamicObjectCollection data, List<Object> ids) {
        Set<Long> dayIds = new HashSet<>();
        // Plan id to the flow date whose records are counted; a plan missing from this map is
        // matched on plan only.
        Map<Long, Date> planFlowDate = new HashMap<>();          // <计划id,结账流程当前年月>
        Map<Long, DynamicObject> planDynamicObjects = new HashMap<>();
        for (DynamicObject plan : data) {
            String method = plan.getString("method");
            long planId = plan.getLong("id");
            planDynamicObjects.put(planId, plan);
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                planFlowDate.put(planId, plan.getDate("month"));
            } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                dayIds.add(planId);
            } else if (CheckoutCycleEnum.YEAR_END.getValue().equals(method)) {
                //年结暂不处理
            }
        }
        // 获取结账组织视角
        SqlBuilder sb = new SqlBuilder();
        // One row per plan that has any structure row. Only the presence of a plan in the map
        // decides its path below; the view id value is not used again.
        sb.append("select max(t.fviewid),t.fplanid from t_fcc_org_structure t where ");
        sb.appendIn("t.fplanid", ids);
        sb.append(" group by t.fplanid");
        Map<Long, Long> planViewMap = DB.query(DBRoute.of("fi"), sb, rs -> {
            Map<Long, Long> map = new HashMap<>(16);
            while (rs.next()) {
                long planId = rs.getLong(2);
                long viewId = rs.getLong(1);
                map.put(planId, viewId);
            }
            return map;
        });
        // Plans with no structure row of their own. The cast assumes the page's primary keys are
        // Long values.
        Set<Long> defaultPlanIds = ids.stream().filter(id -> !planViewMap.containsKey(id)).
                mapToLong(id -> (Long) id).
                boxed().collect(Collectors.toSet());
        long defaultViewID = CheckOutViewUtil.getDefaultView();

        // The lambda writes straight into planFlowDate, so the query's return value is not needed.
        if (dayIds.size() > 0) {
            SqlBuilder daySb = new SqlBuilder();
            daySb.append("select max(t.fflowdate),t.fplanid from t_fcc_checkflow_detail t where ");
            daySb.appendIn("t.fplanid", new ArrayList<>(dayIds));
            daySb.append(" group by t.fplanid");
            DB.query(DBRoute.of("fi"), daySb, rs -> {
                while (rs.next()) {
                    planFlowDate.put(rs.getLong(2), rs.getDate(1));
                }
                return planFlowDate;
            });
        }

        // Plans with their own structure count only flow records whose org is an enabled leaf of
        // that plan's structure.
        if (planViewMap.size() > 0) {
            QFilter monthDayFilter = getPlanFlowDateFilter(planViewMap.keySet(), planFlowDate);
            if (monthDayFilter == null) {
                return;
            }
            try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), FCC_CHECKOUT_FLOW_DETAIL,
                    "id,flowstatus,plan.id,org.id", monthDayFilter.toArray(), null)) {
                QFilter structureQFilter = new QFilter("plan", "in", planViewMap.keySet());
                structureQFilter.and("isleaf", "=", "1");
                structureQFilter.and("org.enable","=","1");

                try (DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_org_structure",
                        "org.id,plan.id", structureQFilter.toArray(), null)) {

                    // The join on both plan and org drops records for orgs that are not enabled leaves of
                    // the plan. The grouping then gives one row per plan and status, with the distinct
                    // record count under the column "id", which is the shape updateCountByStatus reads.
                    try (DataSet dataSet = detailDataSet.join(orgDataSet).on("plan.id", "plan.id").on("org.id", "org.id")
                            .select(new String[]{"plan.id", "flowstatus", "id"}).finish()
                            .groupBy(new String[]{"plan.id", "flowstatus"}).countDistinct(new String[]{"id"}).finish()) {
                        updateCountByStatus(planDynamicObjects, dataSet);
                    }
                }
            }

        }

        // Plans without their own structure share one org set: the enabled leaf orgs of the
        // default view in bos_org_structure, applied to all of them as a single "in" condition.
        if (defaultPlanIds.size() > 0) {
            Set<Long> defaultOrgIds = new HashSet<>();
            QFilter structureQFilter = new QFilter("view", "=", defaultViewID);
            structureQFilter.and("isleaf", "=", "1");
            structureQFilter.and("org.enable","=","1");
            try (DataSet structureDataSet = QueryServiceHelper.queryDataSet("",
                    "bos_org_structure","org.id", structureQFilter.toArray(), null)) {
                for(Row row: structureDataSet){
                    defaultOrgIds.add(row.getLong("org.id"));
                }
            }
            QFilter monthDayFilter = getPlanFlowDateFilter(defaultPlanIds, planFlowDate);
            if (monthDayFilter == null) {
                return;
            }

            // Narrows the per-plan date filter to the default view's orgs, so only records of
            // those orgs are grouped and counted below.
            monthDayFilter = monthDayFilter.and("org.id", "in", defaultOrgIds);
            try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    FCC_CHECKOUT_FLOW_DETAIL,
                    "id,flowstatus,plan.id,org.id", monthDayFilter.toArray(), null)
                    .groupBy(new String[]{"plan.id", "flowstatus"}).countDistinct(new String[]{"id"}).finish()) {
                updateCountByStatus(planDynamicObjects, detailDataSet);
            }
        }

    }

    /**
     * 更新界面对应字段值
     */
    private void updateCountByStatus(Map<Long, DynamicObject> planDynamicObjects, DataSet dataSet) {
        // Writes each (plan, status, count) row into the plan's matching field, and adds the
        // counts up into orgnum. For example, rows (plan 1, unconfirm, 3) and (plan 1, confirm, 2)
        // give unconfirmednum 3, confirmnum 2 and orgnum 5.
        Map<Long, Long> planAllNumMap = new HashMap<>();
        for (Row row : dataSet) {
            long planId = row.getLong("plan.id");
            String flowStatus = row.getString("flowstatus");
            long numCnt = row.getLong("id");
            // The plan ids come from the same page the query was built from, so each row's plan is
            // found in the map.
            DynamicObject planObj = planDynamicObjects.get(planId);
            if (CheckoutFlowStatusEnum.unconfirm.getType().equals(flowStatus)) {
                planObj.set("unconfirmednum", numCnt);
            } else if (CheckoutFlowStatusEnum.confirm.getType().equals(flowStatus)) {
                planObj.set("confirmnum", numCnt);
            } else if (CheckoutFlowStatusEnum.release.getType().equals(flowStatus)) {
                planObj.set("releasenum", numCnt);
            }
            // Statuses other than the three above still add to the plan's total, so orgnum counts
            // every flow record that matched.
            Long previousValue = planAllNumMap.putIfAbsent(planId, numCnt);
            if (previousValue != null && previousValue != 0) {
                planAllNumMap.put(planId, previousValue + numCnt);
            }
        }
        // Plans with no matching rows are not visited here and keep the orgnum value they were
        // loaded with.
        for (Map.Entry<Long, Long> entry : planAllNumMap.entrySet()) {
            DynamicObject planObj = planDynamicObjects.get(entry.getKey());
            planObj.set("orgnum", entry.getValue());
        }
    }

    /**
     * Builds one OR filter across plans: a plan with a date contributes (flowdate = date and plan
     * = id), and plans without a date are grouped into one "plan in" condition. For plan 1 with
     * date D1 and plan 2 without, the result is (flowdate = D1 and plan = 1) or plan in {2}.
     */
    private QFilter getPlanFlowDateFilter(Set<Long> planids, Map<Long, Date> planFlowDate) {
        QFilter flowDayFilter = null;
        Set<Long> noDatePlanIds = new HashSet<>();
        for (Long planId : planids) {
            Date flowDay = planFlowDate.get(planId);
            if (flowDay != null) {
                QFilter thisMonthDayFilter = new QFilter("flowdate", "=", flowDay).and("plan", "=", planId);
                if (flowDayFilter == null) {
                    flowDayFilter = thisMonthDayFilter;
                } else {
                    flowDayFilter = flowDayFilter.or(thisMonthDayFilter);
                }
            } else {
                noDatePlanIds.add(planId);
            }
        }
        // Built even when the set is empty, so the method always returns a filter.
        QFilter noDatePlanFilter = new QFilter("plan", "in", noDatePlanIds);
        if (flowDayFilter == null) {
            flowDayFilter = noDatePlanFilter;
        } else {
            flowDayFilter = flowDayFilter.or(noDatePlanFilter);
        }
        return flowDayFilter;
    }

    /**
     * Only defers to the base implementation.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    /**
     * 待确认数、已确认数监听跳转
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("unconfirmednum".equals(fieldName) || "confirmnum".equals(fieldName)) {
            args.setCancel(true);
            // The plan is taken from the row whose link was clicked, not from the checkbox
            // selection.
            ListSelectedRow selectedRow = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo();
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), FCC_CHECKOUT_PLAN);
            String flowStatus = "";
            if ("unconfirmednum".equals(fieldName)) {
                flowStatus = CheckoutFlowStatusEnum.unconfirm.getType();
            } else if ("confirmnum".equals(fieldName)) {
                flowStatus = CheckoutFlowStatusEnum.confirm.getType();
            }
            openFlowConfirmView(plan, "fcc_checkout_plan_field", flowStatus);
        }
    }

    /**
     * Opens the flow detail list in a new main tab, in view mode. The plan id, status and source
     * flag go in as custom parameters for that list to read; sourceFlag tells whether the call
     * came from a hyperlink or the toolbar button.
     */
    public void openFlowConfirmView(DynamicObject plan, String sourceFlag, String flowStatus) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(FCC_CHECKOUT_FLOW_DETAIL);
        listShowParameter.setStatus(OperationStatus.VIEW);

        Map<String, Object> params = new HashMap<>(3);
        params.put("planid", plan.getPkValue());
        params.put("flowstatus", flowStatus);
        params.put("sourceFlag", sourceFlag);

        listShowParameter.setCustomParams(params);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 点击
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Read once before branching; every branch that uses it needs rows of a single plan or a
        // non-empty selection.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();

        if ("flowconfirm".equals(itemKey)) {

        } else if ("tblcopy".equals(itemKey)) {
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutPlanListPlugin_3",
                        "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Copy needs exactly one plan, because beforeShowBill later takes the first selected
            // row as the copy source.
            if (isMultiSelect(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "CheckoutPlanListPlugin_4",
                        "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        } else if ("unrelease".equals(itemKey)) {
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutPlanListPlugin_3",
                        "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (isMultiSelect(selectedRows)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量取消发布，请选择一行数据。", "FCC-W-346888", "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long planId = (Long)selectedRow.getPrimaryKeyValue();
            // Only month-end plans are diverted: their click is cancelled and the user picks flows
            // in a modal form, whose result comes back to closedCallBack as unReleaseOrgIds. Other
            // plans go on to the normal unrelease operation.
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(planId, FCC_CHECKOUT_PLAN);
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
                evt.setCancel(true);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("fcc_unrelease_select");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this,"unReleaseOrgIds"));
                formShowParameter.setCustomParam("plan",planId);
                this.getView().showForm(formShowParameter);
            }
        } else if ("release".equals(itemKey)) {
            // Release is always cancelled here; it runs again from confirmCallBack only after the
            // user confirms. Cancelling first also stops an empty selection.
            evt.setCancel(true);
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutPlanListPlugin_3",
                        "fi-fcc-formplugin", new Object[0]));
                return;
            }
            String msg = getConfirmTip(selectedRows);
            String header = ResManager.loadKDString("确定发布吗？", "FCC-C-580210",
                    "fi-fcc-formplugin", new Object[0]);
            this.getView().showConfirm(header,msg, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(RELEASE_PLAN_CALLBACK));
        }
    }

    /**
     * Builds one line per selected plan, joined by CRLF, giving how many confirmed flow records
     * the release would publish at the plan's current flow date. Month-end plans use the month
     * field. Other plans use FccUtil's latest flow date and no date condition when that is null.
     * The loop also covers duplicate rows of the same plan.
     */
    private String getConfirmTip(ListSelectedRowCollection selectedRows) {
        StringBuilder sb = new StringBuilder();
        for (ListSelectedRow selectedRow : selectedRows) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(),
                    FCC_CHECKOUT_PLAN);
            long planId = plan.getLong("id");
            String planName = plan.getString("name");
            QFilter qFilter = new QFilter("plan", "=", planId);
            qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.confirm.getType());
            String method = plan.getString("method");
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                qFilter.and("flowdate","=", plan.getDate("month"));
            } else {
                Date latestFlowDate = FccUtil.getLatestFlowDate(planId);
                if (latestFlowDate != null) {
                    qFilter.and("flowdate", "=", latestFlowDate);
                }
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    FCC_CHECKOUT_FLOW_DETAIL, "id", qFilter.toArray(), "id")) {
                // Counts the ids of the confirmed records; this number fills the %2$d slot of the
                // message.
                int orgCount = dataSet.count("id", false);
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(String.format(ResManager.loadKDString("%1$s：%2$d个核算组织可发布。", "FCC-C-852721",
                        "fi-fcc-formplugin", new Object[0]),planName,orgCount));
            }
        }
        return sb.toString();
    }

    /**
     * 操作执行前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("copy".equals(operateKey)) {
            if (!source.getOption().containsVariable(PARAM_AFTER_CONFIRM)) {
                args.setCancel(true);
                String confirmTip = ResManager.loadKDString("是否按人员管理更新结账任务执行人？", "CheckoutPlanListPlugin_5",
                        "fi-fcc-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip,
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(COPY_PLAN_CALLBACK));
            }
        } else if ("flowconfirm".equals(operateKey)) {
            // Flow confirm needs a single plan; it then opens that plan's unconfirmed flows from
            // the toolbar.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutPlanListPlugin_3",
                        "fi-fcc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            if (isMultiSelect(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择多个结账计划，请重新选择数据。", "CheckoutPlanListPlugin_1",
                        "fi-fcc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 打开待确认的结账流程
            ListSelectedRow selectedRow = selectedRows.get(0);
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), FCC_CHECKOUT_PLAN);
            openFlowConfirmView(plan, "fcc_checkout_plan_btn", CheckoutFlowStatusEnum.unconfirm.getType());
        } else if ("refresh".equals(operateKey) && "copyclose".equalsIgnoreCase((String)this.getView().getReturnData())) {
            args.setCancel(true);
            this.getView().setReturnData(null);
            JobInfo jobInfo = new JobInfo();
            jobInfo.setAppId("fcc");
            jobInfo.setJobType(JobType.REALTIME);
            String name = ResManager.loadKDString("计划复制进度", "CheckoutPlanFormPlugin_7",
                    "fi-fcc-formplugin", new Object[0]);
            jobInfo.setName(name);
            // A fresh random id per dispatch keeps each copy run a separate job.
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setTaskClassname("kd.fi.fcc.business.task.CopyCheckoutPlanTask");
            jobInfo.setRunByLang(Lang.get());

            // The job's inputs come from the page cache. afterCopyConfirm is written in
            // confirmCallBack and sourcePk in beforeShowBill; model is read from the key
            // modeldata.
            Map<String, Object> params = new HashMap<>();
            params.put(PARAM_AFTER_CONFIRM, this.getPageCache().get(PARAM_AFTER_CONFIRM));
            params.put("sourcePk", this.getPageCache().get("sourcePk"));
            params.put("model", this.getPageCache().get("modeldata"));
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this,"copycloseback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            String caption = ResManager.loadKDString("执行计划复制", "CheckoutPlanFormPlugin_8",
                    "fi-fcc-formplugin", new Object[0]);
            jobFormInfo.setCaption(caption);
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The progress form can be sent to the background but not stopped. Its close returns
            // to closedCallBack as copycloseback.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(false);

            JobForm.dispatch(jobFormInfo, this.getView());
        }
    }

    /**
     * For copy, either answer is stored as the result's numeric value in text form, in both the
     * option and the page cache. For release, the cancelled operation is invoked again only when
     * the result equals MessageBoxResult.Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (callBackId.equals(COPY_PLAN_CALLBACK)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(PARAM_AFTER_CONFIRM, String.valueOf(evt.getResult().getValue()));
            this.getPageCache().put(PARAM_AFTER_CONFIRM, String.valueOf(evt.getResult().getValue()));
            this.getView().invokeOperation("copy", operateOption);
        } else if (callBackId.equals(RELEASE_PLAN_CALLBACK)) {
            MessageBoxResult result = evt.getResult();
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                this.getView().invokeOperation("release");
            }
        }
    }

    /**
     * 弹窗回调事件
     * @param evt 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if("unReleaseOrgIds".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            // The selection form returns flow ids. They go to the unrelease operation as a JSON
            // string in the flowIds variable, and an empty list does nothing.
            List<Long> flowIds = (List<Long>) returnData;
            if (flowIds.size() > 0) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("flowIds", JSON.toJSONString(flowIds));
                this.getView().invokeOperation("unrelease",operateOption);
            }
        }else if ("copycloseback".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, String> map = (Map) returnData;
                String json = map.get("taskinfo");
                // The job's close data holds a taskinfo JSON string. Its id is the suffix of the
                // two app-cache keys where the copy task leaves its messages.
                Map<String, String> taskMap = JSON.parseObject(json, Map.class);
                String taskid = taskMap.get("id");
                IAppCache cache = AppCache.get("fcc");
                String deleteTaskMessage = cache.get("CopyCheckoutPlanTask_deleteTaskMessage" + taskid, String.class);
                if (deleteTaskMessage == null) {
                    deleteTaskMessage = "";
                }
                // Each message is removed right after it is read, so it is shown only once; a
                // missing message counts as empty text.
                cache.remove("CopyCheckoutPlanTask_deleteTaskMessage" + taskid);
                String changeViewMessage = cache.get("CopyCheckoutPlanTask_changeViewMessage" + taskid, String.class);
                if (changeViewMessage == null) {
                    changeViewMessage = "";
                }
                cache.remove("CopyCheckoutPlanTask_changeViewMessage" + taskid);
                String msg = deleteTaskMessage + changeViewMessage;

                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showMessage(ResManager.loadKDString("计划复制完成",
                            "CheckoutPlanFormPlugin_9", "fi-fcc-formplugin", new Object[0]), msg, MessageTypes.Default);
                }
            }

            // Runs for any non-null result, including one that is not a Map. Since the return data
            // is no longer "copyclose" at this point, this refresh does not start the copy job
            // again.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * When the bill form opens as a copy, it receives the stored answer and the id of the first
     * selected plan. The id is also kept in the page cache for the copy job. The copy check in
     * beforeItemClick ensures that row exists and is the only plan.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Boolean isCopy = e.getParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            BillShowParameter parameter = e.getParameter();
            parameter.setCustomParam(PARAM_AFTER_CONFIRM, this.getPageCache().get(PARAM_AFTER_CONFIRM));
            String id = selectedRows.get(0).getPrimaryKeyValue().toString();
            parameter.setCustomParam("sourcePk", id);
            this.getPageCache().put("sourcePk", id);
        }
    }

    /**
     * Only defers to the base implementation.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    /**
     * 选中集合是否为多选(true为多选)
     */
    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        if (rows.size() > 1) {
            for (int i = 0; i < rows.size() - 1; i++) {
                ListSelectedRow curr = rows.get(i);
                ListSelectedRow next = rows.get(i + 1);
                if (!curr.getPrimaryKeyValue().equals(next.getPrimaryKeyValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After a successful release, a success notice shows the plan name and published count, when
     * the operation's option carries both variables.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("release".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                FormOperate formOperate = (FormOperate) args.getSource();
                OperateOption option = formOperate.getOption();
                if (option.containsVariable("flowCount") && option.containsVariable("planName")) {
                    String flowCount = option.getVariableValue("flowCount");
                    String planName = option.getVariableValue("planName");
                    this.getView().showSuccessNotification(
                            String.format(ResManager.loadKDString("%1$s：%2$d个核算组织发布成功。", "FCC-S-760432", "fi-fcc-formplugin", new Object[0]),
                                    planName,
                                    Integer.parseInt(flowCount)), 7200);
                }
            }
        }
        // These operations change plan or flow state shown in the grid, so the list is refreshed
        // after them, whether or not they succeeded.
        if ("release".equals(operateKey) || "unrelease".equals(operateKey) || "invalid".equals(operateKey)
                || "closeplan".equals(operateKey) || "openplan".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
