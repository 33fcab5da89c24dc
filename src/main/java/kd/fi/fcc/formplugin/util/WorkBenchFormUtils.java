/*
 * Shared code of the close workbenches and the home page: reading and folding task statuses,
 * lateness, the flow counters, messages, leaf-org statuses, the plan of the month or day, and
 * filling the workbench grid, tree and counters from the plan's released flows.
 */
package kd.fi.fcc.formplugin.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * 结账工作台公共方法：任务状态的读取与汇总、延期判断、结账流程计数、消息发送
 */
public class WorkBenchFormUtils {
    /**
     * The checkmethod value for per-day checking. Every other value, month_check included, falls
     * to the month branch in checkIsDelay, getAllLeafOrgToStatus, getCheckPlan and
     * loadAllEntryRows.
     */
    private static final String DAY_CHECK = "day_check";

    /**
     * Used only in refreshBizData, as the check method of a first load when the caller passes
     * none.
     */
    private static final String MONTH_CHECK = "month_check";

    /**
     * Form name of the personal workbench. getAllLeafOrgToStatus compares it with the caller's
     * formName, and loadAllEntryRows compares it with the model's entity name, to keep only the
     * current user's tasks. It is also the entity number of the reminder message.
     */
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";

    /**
     * Grid entry that refreshBizData clears and refills on each reload.
     */
    private static final String TASK_ENTRY = "treeentryentity";

    /**
     * 工作台上各状态任务数的标签，及调用方以 filterStatusKey 传入的筛选状态
     */
    private static final Map<String, String> STATUS_LABELS = new LinkedHashMap<>();

    /**
     * Serves as a label key and as a filterStatusKey value. showStatusTotal also uses it as an
     * extra key in the status count map. It stays out of STATUS_LABELS because it is a lateness
     * check, not a status value.
     */
    private static final String DELAY_LABEL = "label_delay_data";

    static {
        // refreshBizData looks up filterStatusKey here. A key that is neither listed nor
        // DELAY_LABEL maps to null, and since equals(null) is false, no task matches and the grid
        // shows nothing.
        STATUS_LABELS.put("label_notstart_data", TaskStatusEnum.NOT_START.getType());
        STATUS_LABELS.put("label_doing_data", TaskStatusEnum.DOING.getType());
        STATUS_LABELS.put("label_done_data", TaskStatusEnum.DONE.getType());
        STATUS_LABELS.put("label_failed_data", TaskStatusEnum.FAILED.getType());
        STATUS_LABELS.put("label_warn_data", TaskStatusEnum.WARN.getType());
    }

    /**
     * 结账流程明细 fcc_checkout_flow_detail 的查询字段
     */
    public static List<String> getFields() {
        // Both loaders of fcc_checkout_flow_detail use this list. The later code reads pid,
        // tasknumber, taskstatus, enddaytime, endtime, trueendtime, executor and planexecutiontor
        // from the task entries, so these must stay listed.
        return Arrays.asList("id", "org", "plan", "flowdate", "taskentry.id", "taskentry.pid",
                "taskentry.tasknumber", "taskentry.eorg", "taskentry.ebizorg", "taskentry.type",
                "taskentry.bizbooktype", "taskentry.executor", "taskentry.planexecutiontor",
                "taskentry.starttime", "taskentry.endtime", "taskentry.startdaytime", "taskentry.enddaytime",
                "taskentry.taskstatus", "taskentry.isdelay", "taskentry.truestarttime", "taskentry.trueendtime");
    }

    /**
     * 查询任务分录的当前状态，没有状态的分录不在其中
     *
     * @param taskIds 结账流程明细的任务分录id
     */
    public static List<String> getTaskStatus(Set<Long> taskIds) {
        // The order follows the database rows, not the input set. Entries missing from the table
        // and entries with a null status are left out, so the list can be shorter than taskIds.
        List<String> statuses = new ArrayList<>(taskIds.size());
        readTaskStatus(taskIds).values().stream().filter(Objects::nonNull).forEach(statuses::add);
        return statuses;
    }

    /**
     * 任务分录id到其状态，按数据库中的顺序
     */
    private static Map<Long, String> readTaskStatus(Collection<Long> taskIds) {
        // Insertion order keeps the row order of the result set for callers that iterate the map.
        Map<Long, String> statuses = new LinkedHashMap<>(taskIds.size());
        // An empty id set returns at once, which avoids sending "IN ()", an invalid SQL clause.
        if (taskIds.isEmpty()) {
            return statuses;
        }
        // One placeholder per id lets every id go as a bind parameter. For example, three ids give
        // "IN (?,?,?)".
        String sql = "SELECT fentryid, ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN ("
                + String.join(",", Collections.nCopies(taskIds.size(), "?")) + ")";
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql,
                taskIds.toArray())) {
            for (Row row : dataSet) {
                statuses.put(row.getLong("fentryid"), row.getString("ftaskstatus"));
            }
        }
        return statuses;
    }

    /**
     * 由子任务（或前置任务）的状态汇总出任务集的状态：全部完成为已完成，有失败为失败，有警告为警告，
     * 全部未开始（或没有）为未开始，其余为进行中
     */
    public static String getTaskSetStatus(List<String> childStatus) {
        // The order of the checks decides the result. [DONE, NOT_START] passes every test and ends
        // as DOING. [FAILED, WARN] gives FAILED, because FAILED is tested first. [DONE, WARN]
        // gives WARN.
        if (childStatus == null || childStatus.isEmpty()
                || childStatus.stream().allMatch(TaskStatusEnum.NOT_START.getType()::equals)) {
            return TaskStatusEnum.NOT_START.getType();
        }
        if (childStatus.stream().allMatch(TaskStatusEnum.DONE.getType()::equals)) {
            return TaskStatusEnum.DONE.getType();
        }
        if (childStatus.contains(TaskStatusEnum.FAILED.getType())) {
            return TaskStatusEnum.FAILED.getType();
        }
        if (childStatus.contains(TaskStatusEnum.WARN.getType())) {
            return TaskStatusEnum.WARN.getType();
        }
        return TaskStatusEnum.DOING.getType();
    }

    /**
     * 取出其中状态不是已完成的任务分录id
     */
    public static List<Long> getNotDoneTaskIds(List<Long> taskIds) {
        // Only ids returned by readTaskStatus are looked at, so an id with no table row is never
        // returned. A row with a null status does count as not done.
        List<Long> notDone = new ArrayList<>(taskIds.size());
        readTaskStatus(taskIds).forEach((taskId, status) -> {
            if (!TaskStatusEnum.DONE.getType().equals(status)) {
                notDone.add(taskId);
            }
        });
        return notDone;
    }

    /**
     * 任务是否延期：按日检查时计划完成时刻为检查日期加上日内结束秒数，按月检查时为结束时间；
     * 已完成的任务按实际完成时间比较，未完成的按当前时间比较
     */
    public static boolean checkIsDelay(DynamicObject task, Date date, String checkMethod) {
        Date planEnd;
        if (DAY_CHECK.equals(checkMethod)) {
            // Seconds after midnight of the check day. For example, 64800 makes the planned end
            // 18:00 of that day.
            int endSeconds = task.getInt("enddaytime");
            // With no check date, or no positive end second, there is no planned end, so the task
            // is never late.
            if (date == null || endSeconds <= 0) {
                return false;
            }
            // toLocalDate drops the time of day from date before the seconds are added.
            planEnd = Date.from(toLocalDate(date).atStartOfDay(ZoneId.systemDefault()).plusSeconds(endSeconds).toInstant());
        } else {
            // A task with no endtime makes planEnd null, and the last line then returns false.
            planEnd = task.getDate("endtime");
        }
        // A finished task is judged by its actual finish, so its lateness is fixed. An unfinished
        // task counts as late as soon as the clock passes the planned end. A finished task with no
        // trueendtime is never late.
        Date finish = TaskStatusEnum.DONE.getType().equals(task.getString("taskstatus"))
                ? task.getDate("trueendtime") : new Date();
        return planEnd != null && finish != null && finish.after(planEnd);
    }

    /**
     * 标注任务状态：改写分录行上的状态和实际开始、完成时间，并按是否需要记下开始时间，
     * 把更新参数加入 paramsA（状态、完成时间、执行人、id）或 paramsB（状态、开始时间、完成时间、执行人、id）
     */
    public static void updateTaskDetail(Long taskId, String targetStatus, Date trueStartTime, DynamicObject taskRow,
            DynamicProperty taskStatusProp, DynamicProperty trueStartTimeProp, DynamicProperty trueEndTimeProp,
            List<Object[]> paramsA, List<Object[]> paramsB) {
        Date now = new Date();
        // Any target other than DONE clears the finish time, so moving a task back from done also
        // empties it.
        Date trueEndTime = TaskStatusEnum.DONE.getType().equals(targetStatus) ? now : null;
        long executorId = RequestContext.get().getCurrUserId();
        // Only the row object and the two parameter lists change here. The caller must run the
        // updates, one statement per list, each with the matching column order.
        taskStatusProp.setValueFast(taskRow, targetStatus);
        trueEndTimeProp.setValueFast(taskRow, trueEndTime);
        // A task with no actual start yet gets now as its start. This is the only case where the
        // start column is written, hence the second, five-value list.
        if (trueStartTime == null) {
            trueStartTimeProp.setValueFast(taskRow, now);
            paramsB.add(new Object[]{targetStatus, now, trueEndTime, executorId, taskId});
        } else {
            paramsA.add(new Object[]{targetStatus, trueEndTime, executorId, taskId});
        }
    }

    /**
     * 清除任务分录的实际完成时间
     */
    public static void deleteEndTime(Long taskId) {
        // Writes straight to the table without touching any data model, so a row already loaded
        // keeps its old finish time.
        DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftrueendtime = NULL WHERE fentryid = ?",
                taskId);
    }

    /**
     * 按行所属的结账流程（checkoutflowid）给流程的成功、失败或警告数加一（isAdd）或减一
     */
    public static void updateCheckFlowSuccessNum(Set<Integer> rows, boolean isAdd, CheckOutNumStatusEnum numType,
            IDataModel model) {
        // Rows are counted per flow, so each flow needs only one UPDATE.
        Map<Long, Integer> flowToCount = new HashMap<>(rows.size());
        for (int row : rows) {
            // checkoutflowid is the flow id that fillRow stored on each grid row.
            flowToCount.merge((Long) model.getValue("checkoutflowid", row), 1, Integer::sum);
        }
        // Every numType other than SUCCESS_NUM and FAIL_NUM updates fwarnnum.
        String column = numType == CheckOutNumStatusEnum.SUCCESS_NUM ? "fsuccessnum"
                : numType == CheckOutNumStatusEnum.FAIL_NUM ? "ffailednum" : "fwarnnum";
        // The column name comes only from the three fixed names above. The amount and the flow id
        // go as bind parameters.
        String sql = "UPDATE t_fcc_checkflow_detail SET " + column + " = " + column + " + ? WHERE fid = ?";
        // Example: rows {0, 1, 3}, with rows 0 and 1 in flow 10 and row 3 in flow 11, and isAdd
        // false. Flow 10 gets −2 and flow 11 gets −1.
        flowToCount.forEach((flowId, count) -> DB.update(DBRoute.of("fi"), sql, isAdd ? count : -count, flowId));
    }

    /**
     * 以当前用户为发送人，向接收人发送消息中心消息
     */
    public static void sendMessage(ILocaleString title, ILocaleString content, ILocaleString tag, String entityNumber,
            Set<Long> receivers) {
        MessageInfo message = new MessageInfo();
        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageTag(tag);
        // The receivers are copied into a new list, so a later change to the caller's set does not
        // reach the message.
        message.setUserIds(new ArrayList<>(receivers));
        message.setSenderId(RequestContext.get().getCurrUserId());
        message.setEntityNumber(entityNumber);
        message.setType("message");
        // Delivered through the message center channel only.
        message.setNotifyType(MessageChannels.MC.getNumber());
        MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * 前置任务全部完成后，提醒执行人处理结账任务
     */
    public static void sendCompleteMessageWithBusiness(String planName, Long taskId, Long userId, Long orgId) {
        // If the task or org cannot be loaded, an empty name goes into the text instead of
        // failing.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "fcc_checkout_task");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        LocaleString title = ResManager.getLocaleString("结账任务待办", "WorkBenchFormUtils_0", "fi-fcc-formplugin");
        LocaleString tag = ResManager.getLocaleString("结账驾驶舱", "WorkBenchFormUtils_1", "fi-fcc-formplugin");
        Map<String, String> contentValues = new HashMap<>();
        // Each locale's text of the template is formatted on its own, with %1$s, %2$s and %3$s
        // filled by the plan, org and task names.
        ResManager.getLocaleString("结账计划“%1$s”核算组织“%2$s”的结账任务“%3$s”的前置任务已全部完成，请及时处理。",
                "WorkBenchFormUtils_2", "fi-fcc-formplugin").forEach((k, v) -> contentValues.put(k,
                String.format(v, planName, org == null ? "" : org.getString("name"),
                        task == null ? "" : task.getString("name"))));
        // The reminder is tagged with the personal workbench entity and goes to the one executor
        // only.
        sendMessage(title, LocaleString.fromMap(contentValues), tag, PERSON_WORKBENCH, Collections.singleton(userId));
    }

    /**
     * 结账计划组织结构中的末级组织
     */
    public static List<Long> getAllLeafOrgId(long planId) {
        // Only orgs marked isleaf in the plan's org structure are returned. The workbench fills
        // its org tree and per-org statuses from them.
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.query("fcc_org_structure", "org.id",
                new QFilter[]{new QFilter("plan.id", "=", planId), new QFilter("isleaf", "=", true)})
                .forEach(row -> orgIds.add(row.getLong("org.id")));
        return orgIds;
    }

    /**
     * 各末级组织（id 文本）的结账状态文本：组织没有已发布的结账任务时为空；
     * 个人工作台只看当前用户执行或计划执行的任务
     */
    public static Map<String, String> getAllLeafOrgToStatus(DynamicObject checkoutPlan, List<Long> leafOrgIds,
            String formName, IFormView view) {
        // The check method and date come from the workbench model, so they must be set first, as
        // refreshBizData does.
        String checkMethod = (String) view.getModel().getValue("checkmethod");
        Date date = (Date) view.getModel().getValue("date");
        // Per-day checking keeps only the flows of the check day, matched at its midnight. Month
        // checking adds no date condition and takes every released flow of the plan.
        QFilter flowDateFilter = DAY_CHECK.equals(checkMethod)
                ? new QFilter("flowdate", "=", toDate(toLocalDate(date))) : null;
        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                String.join(",", getFields()), new QFilter[]{new QFilter("plan", "=", checkoutPlan.getPkValue()),
                        new QFilter("org", "in", leafOrgIds),
                        new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType()), flowDateFilter});
        long currentUserId = RequestContext.get().getCurrUserId();
        // Keyed by the org id as text. The result map uses the same text form of leafOrgIds.
        Map<String, List<DynamicObject>> orgToTasks = new HashMap<>(leafOrgIds.size());
        for (DynamicObject flow : flows) {
            List<DynamicObject> tasks = orgToTasks.computeIfAbsent(flow.getString("org_id"), k -> new ArrayList<>());
            for (DynamicObject task : flow.getDynamicObjectCollection("taskentry")) {
                // Task sets never count toward an org's status. On the personal workbench, a task
                // counts only when the user is its executor or one of its planned executors.
                if (!isTaskSet(task) && (!PERSON_WORKBENCH.equals(formName) || isExecutor(task, currentUserId))) {
                    tasks.add(task);
                }
            }
        }
        Map<String, String> orgToStatus = new HashMap<>(leafOrgIds.size());
        // Every leaf org gets an entry. One with no flows, or with no task left after filtering,
        // maps to the empty string.
        for (Long orgId : leafOrgIds) {
            List<DynamicObject> tasks = orgToTasks.getOrDefault(String.valueOf(orgId), Collections.emptyList());
            orgToStatus.put(String.valueOf(orgId), getOrgStatus(tasks, date, checkMethod));
        }
        return orgToStatus;
    }

    /**
     * Collects the executor and the base data id of each planned executor, then tests the user
     * against all of them.
     */
    private static boolean isExecutor(DynamicObject task, long userId) {
        Set<Long> users = new HashSet<>();
        users.add(task.getLong("executor_id"));
        task.getDynamicObjectCollection("planexecutiontor").forEach(user -> users.add(user.getLong("fbasedataid_id")));
        return users.contains(userId);
    }

    /**
     * Lateness outranks everything except completion. All done with any late task gives the
     * delayed-finish text. Any late task otherwise gives the delayed text. Failed and warning sets
     * both show the in-progress text, since only NOT_START is told apart.
     */
    private static String getOrgStatus(Collection<DynamicObject> tasks, Date date, String checkMethod) {
        if (tasks.isEmpty()) {
            return "";
        }
        List<String> statuses = new ArrayList<>(tasks.size());
        boolean delay = false;
        for (DynamicObject task : tasks) {
            statuses.add(task.getString("taskstatus"));
            delay |= checkIsDelay(task, date, checkMethod);
        }
        String status = getTaskSetStatus(statuses);
        if (TaskStatusEnum.DONE.getType().equals(status)) {
            return delay ? ResManager.loadKDString("延期完成", "WorkBenchFormUtils_3", "fi-fcc-formplugin")
                    : ResManager.loadKDString("已结账", "WorkBenchFormUtils_4", "fi-fcc-formplugin");
        }
        if (delay) {
            return ResManager.loadKDString("已延期", "WorkBenchFormUtils_5", "fi-fcc-formplugin");
        }
        return TaskStatusEnum.NOT_START.getType().equals(status)
                ? ResManager.loadKDString("未开始", "WorkBenchFormUtils_6", "fi-fcc-formplugin")
                : ResManager.loadKDString("进行中", "WorkBenchFormUtils_7", "fi-fcc-formplugin");
    }

    /**
     * 设置月份、日期筛选框的有效范围：最晚到今天
     */
    public static void setDateRange(IFormView view, String monthKey, String dateKey) {
        // Only an upper bound is set, so past months and days stay selectable but future ones do
        // not.
        Date today = new Date();
        DateEdit monthEdit = view.getControl(monthKey);
        monthEdit.setMaxDate(today);
        DateEdit dateEdit = view.getControl(dateKey);
        dateEdit.setMaxDate(today);
    }

    /**
     * 筛选条件对应的已发布或部分发布的结账计划：按日检查时为检查日期所在的日结计划，
     * 否则为所选月份的月结计划；没有时为 null
     */
    public static DynamicObject getCheckPlan(IFormView view) {
        // Only released or partly released plans are found. A missing date or month returns null
        // before any query runs.
        IDataModel model = view.getModel();
        QFilter periodFilter;
        if (DAY_CHECK.equals(model.getValue("checkmethod"))) {
            Date date = (Date) model.getValue("date");
            if (date == null) {
                return null;
            }
            // A day plan matches when its start and end dates include the check date.
            periodFilter = new QFilter("method", "=", CheckoutCycleEnum.DAY_END.getValue())
                    .and("startdate", "<=", date).and("enddate", ">=", date);
        } else {
            Date month = (Date) model.getValue("month");
            if (month == null) {
                return null;
            }
            // Any day of the chosen month selects the same range. For example, a mid-month value
            // gives the first of that month up to, but not including, the first of the next.
            LocalDate firstDay = toLocalDate(month).withDayOfMonth(1);
            periodFilter = new QFilter("method", "=", CheckoutCycleEnum.MONTH_END.getValue())
                    .and("month", ">=", toDate(firstDay)).and("month", "<", toDate(firstDay.plusMonths(1)));
        }
        QFilter statusFilter = new QFilter("planstatus", "in", new String[]{CheckoutPlanStatusEnum.RELEASE.getType(),
                CheckoutPlanStatusEnum.PARTRELEASE.getType()});
        DynamicObject[] plans = BusinessDataServiceHelper.load("fcc_checkout_plan",
                "id,number,name,method,month,startdate,enddate,planstatus", new QFilter[]{periodFilter, statusFilter});
        // The query sets no order, so this code does not fix which plan is returned when several
        // match.
        return plans.length == 0 ? null : plans[0];
    }

    /**
     * 工作台重新加载业务数据。首次加载时期间取自调用方传入的 checkmethod、month、date（默认按月检查本月）；
     * 按期间的结账计划填充任务表格（调用方传入的 filterStatusKey 只留该状态的任务及其上级任务集），
     * 在页面缓存中记下 taskSetRow（任务分录id到表格行）、parentToChild（任务集到子任务）、
     * taskToPretasks（任务到前置任务）和 leafOrgIds，并刷新组织树和各状态的任务数
     */
    public static void refreshBizData(IFormView view) {
        IDataModel model = view.getModel();
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // An empty check method marks the first load. Later reloads keep what the user chose in
        // the filters.
        if (StringUtils.isEmpty((String) model.getValue("checkmethod"))) {
            LocalDate today = LocalDate.now();
            model.setValue("checkmethod", params.getOrDefault("checkmethod", MONTH_CHECK));
            model.setValue("month", params.getOrDefault("month", toDate(today.withDayOfMonth(1))));
            model.setValue("date", params.getOrDefault("date", toDate(today)));
        }
        // The plan must be in the model before loadAllEntryRows, which reads checkoutplan from
        // there.
        DynamicObject plan = getCheckPlan(view);
        model.setValue("checkoutplan", plan);
        // The grid is cleared first, so its rows always match this reload.
        model.deleteEntryData(TASK_ENTRY);
        List<DynamicObject> tasks = loadAllEntryRows(view);
        Map<String, List<Long>> parentToChild = new HashMap<>();
        Set<Object> flowIds = new HashSet<>();
        Map<Long, DynamicObject> entryById = new HashMap<>();
        // Each flow is scanned once, through flowIds. entryById holds every entry of those flows,
        // including ones not loaded as tasks, so addWithParents can climb to any task set.
        for (DynamicObject task : tasks) {
            DynamicObject flow = (DynamicObject) task.getParent();
            if (flowIds.add(flow.getPkValue())) {
                for (DynamicObject entry : flow.getDynamicObjectCollection("taskentry")) {
                    entryById.put(entry.getLong("id"), entry);
                    // A pid of 0 marks a top-level entry and is not a parent. Keys are pid as
                    // text, to match the JSON in the page cache.
                    if (entry.getLong("pid") != 0L) {
                        parentToChild.computeIfAbsent(String.valueOf(entry.getLong("pid")), k -> new ArrayList<>())
                                .add(entry.getLong("id"));
                    }
                }
            }
        }
        Map<String, List<Long>> taskToPretasks = new HashMap<>();
        // Predecessor lists are keyed by the task row id as text, which is the same key the grid
        // rows use below.
        for (DynamicObject pretasks : BusinessDataServiceHelper.load("fcc_checkout_pretasks", "taskrowid,entryentity",
                new QFilter[]{new QFilter("flowid", "in", flowIds)})) {
            List<Long> ids = taskToPretasks.computeIfAbsent(pretasks.getString("taskrowid"), k -> new ArrayList<>());
            pretasks.getDynamicObjectCollection("entryentity").forEach(pretask -> ids.add(pretask.getLong("othertaskid")));
        }
        String statusKey = (String) params.get("filterStatusKey");
        Set<DynamicObject> shown = new HashSet<>();
        for (DynamicObject task : tasks) {
            // && binds tighter than ||. With no status key, every task is shown. Otherwise only a
            // task that is not a set and either is late (DELAY_LABEL) or has the mapped status is
            // picked, and task sets appear only as parents of picked tasks.
            if (StringUtils.isEmpty(statusKey) || !isTaskSet(task) && (DELAY_LABEL.equals(statusKey)
                    ? checkIsDelay(task, (Date) model.getValue("date"), (String) model.getValue("checkmethod"))
                    : task.getString("taskstatus").equals(STATUS_LABELS.get(statusKey)))) {
                addWithParents(task, entryById, shown);
            }
        }
        Map<String, Integer> taskSetRow = new HashMap<>();
        DynamicObjectType rowType = model.getEntryEntity(TASK_ENTRY).getDynamicObjectType();
        // Rows are created in the order of tasks, which is flow order and then entry order within
        // each flow.
        for (DynamicObject task : tasks) {
            if (!shown.contains(task)) {
                continue;
            }
            int row = model.createNewEntryRow(TASK_ENTRY);
            fillRow(model.getEntryRowEntity(TASK_ENTRY, row), task, rowType);
            List<Long> pretaskIds = taskToPretasks.getOrDefault(task.getString("id"), Collections.emptyList());
            // The predecessor statuses are folded by getTaskSetStatus. A task without predecessors
            // gets an empty string, not NOT_START.
            model.getEntryRowEntity(TASK_ENTRY, row).set("pretaskstatus",
                    pretaskIds.isEmpty() ? "" : getTaskSetStatus(getTaskStatus(new HashSet<>(pretaskIds))));
            // Every shown task is recorded, not only task sets.
            taskSetRow.put(task.getString("id"), row);
        }
        view.getPageCache().put("taskSetRow", SerializationUtils.toJsonString(taskSetRow));
        view.getPageCache().put("parentToChild", SerializationUtils.toJsonString(parentToChild));
        view.getPageCache().put("taskToPretasks", SerializationUtils.toJsonString(taskToPretasks));
        // The counters are built from all loaded tasks, so filterStatusKey does not change them.
        showStatusTotal(model, view, tasks);
        // With no plan, the tree gets an empty org list.
        List<Long> leafOrgIds = plan == null ? new ArrayList<>() : getAllLeafOrgId(plan.getLong("id"));
        view.getPageCache().put("leafOrgIds", SerializationUtils.toJsonString(leafOrgIds));
        // The focused node is read from the page cache, so a tree focus made earlier survives the
        // reload.
        WorkBenchTreeUtils.refreshOrgTree(view, leafOrgIds, view.getPageCache().get("focusNodeId"));
        view.updateView(TASK_ENTRY);
    }

    /**
     * 工作台的全部任务分录（不按状态筛选）：期间的结账计划已发布的结账流程明细中的任务，按日检查时只取当日的流程，
     * 调用方传入 filterOrgIds 时只取这些组织的，且同组织树只取用户可查看的组织；个人工作台只取当前用户执行或计划执行的任务及其上级任务集
     */
    public static List<DynamicObject> loadAllEntryRows(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject plan = (DynamicObject) model.getValue("checkoutplan");
        List<DynamicObject> tasks = new ArrayList<>();
        // With no plan there is nothing to query, and the grid stays empty.
        if (plan == null) {
            return tasks;
        }
        QFilter filter = new QFilter("plan", "=", plan.getPkValue())
                .and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        if (DAY_CHECK.equals(model.getValue("checkmethod"))) {
            // Flows are matched at midnight of the check date. Per-day checking expects a date in
            // the model here.
            filter.and("flowdate", "=", toDate(toLocalDate((Date) model.getValue("date"))));
        }
        Collection<?> orgIds = (Collection<?>) view.getFormShowParameter().getCustomParams().get("filterOrgIds");
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        boolean person = PERSON_WORKBENCH.equals(model.getDataEntityType().getName());
        long userId = RequestContext.get().getCurrUserId();
        // Unless the user may view flow details of every org, the query is narrowed to the orgs
        // the user may view.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "fcc", "fcc_checkout_flow_detail",
                OrgPermissionEnum.VIEW.getValue());
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        // Sorted by org, so each org's tasks stay together in the grid.
        for (DynamicObject flow : BusinessDataServiceHelper.load("fcc_checkout_flow_detail", String.join(",", getFields()),
                new QFilter[]{filter}, "org")) {
            Map<Long, DynamicObject> entryById = new HashMap<>();
            flow.getDynamicObjectCollection("taskentry").forEach(entry -> entryById.put(entry.getLong("id"), entry));
            Set<DynamicObject> own = new HashSet<>();
            for (DynamicObject entry : flow.getDynamicObjectCollection("taskentry")) {
                // Outside the personal workbench every entry is taken. Inside it, only tasks the
                // user executes or is planned to execute, together with their parent sets.
                if (!person || !isTaskSet(entry) && isExecutor(entry, userId)) {
                    addWithParents(entry, entryById, own);
                }
            }
            // Filtering the flow's own collection keeps the entry order, not the order in which
            // the set was filled.
            flow.getDynamicObjectCollection("taskentry").stream().filter(own::contains).forEach(tasks::add);
        }
        return tasks;
    }

    /**
     * 各状态（及延期）的任务数显示在工作台的标签上，任务集不计
     */
    public static void showStatusTotal(IDataModel model, IFormView view, List<DynamicObject> tasks) {
        // Statuses and DELAY_LABEL share one map. A late task counts under its status and under
        // lateness both.
        Map<String, Integer> counts = new HashMap<>();
        Date date = (Date) model.getValue("date");
        String checkMethod = (String) model.getValue("checkmethod");
        for (DynamicObject task : tasks) {
            if (!isTaskSet(task)) {
                counts.merge(task.getString("taskstatus"), 1, Integer::sum);
                if (checkIsDelay(task, date, checkMethod)) {
                    counts.merge(DELAY_LABEL, 1, Integer::sum);
                }
            }
        }
        // A label for a status with no tasks shows 0. Statuses not in STATUS_LABELS are counted
        // but never shown.
        STATUS_LABELS.forEach((label, status) -> ((Label) view.getControl(label))
                .setText(String.valueOf(counts.getOrDefault(status, 0))));
        ((Label) view.getControl(DELAY_LABEL)).setText(String.valueOf(counts.getOrDefault(DELAY_LABEL, 0)));
    }

    private static boolean isTaskSet(DynamicObject task) {
        // An entry with no task number is treated as an ordinary task.
        DynamicObject taskNumber = task.getDynamicObject("tasknumber");
        return taskNumber != null && TaskTypeEnum.TASK_SET.getType().equals(taskNumber.getString("tasktype"));
    }

    /** 任务及其上级任务集 */
    private static void addWithParents(DynamicObject task, Map<Long, DynamicObject> entryById, Set<DynamicObject> tasks) {
        DynamicObject entry = task;
        // The walk stops when a pid is not in the map, such as 0 at the top level, or when the
        // entry is already in the set. Shared parents are therefore added once, and a loop of pids
        // cannot run forever. Example: task A under set S adds A, then S, and stops at S's pid 0.
        while (entry != null && tasks.add(entry)) {
            entry = entryById.get(entry.getLong("pid"));
        }
    }

    /** 表格行取任务分录的同名字段，行的 id、eid 为任务分录 id，epid 为其上级任务集 */
    private static void fillRow(DynamicObject row, DynamicObject task, DynamicObjectType rowType) {
        for (DynamicProperty property : rowType.getProperties()) {
            String name = property.getName();
            // Only properties that the grid row and the task entry share are copied, and seq is
            // skipped.
            if ("seq".equals(name) || task.getDynamicObjectType().getProperty(name) == null) {
                continue;
            }
            // Multi-select base data is copied item by item, as new rows that each carry
            // fbasedataid.
            if ("mulbasedata".equals(property.getKind())) {
                task.getDynamicObjectCollection(name).forEach(item -> row.getDynamicObjectCollection(name).addNew()
                        .set("fbasedataid", item.get("fbasedataid")));
            } else {
                row.set(name, task.get(name));
            }
        }
        // Set after the loop, so these values win over any same-name property copied above.
        row.set("eid", task.getLong("id"));
        row.set("epid", task.getLong("pid"));
        row.set("tasktype", task.getDynamicObject("tasknumber") == null ? null
                : task.getDynamicObject("tasknumber").getString("tasktype"));
        // updateCheckFlowSuccessNum reads this flow id back from the grid row.
        row.set("checkoutflowid", ((DynamicObject) task.getParent()).getLong("id"));
    }

    private static LocalDate toLocalDate(Date date) {
        // Uses the server's default zone, the same one toDate uses, so the two round-trip on whole
        // days.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        // Returns midnight at the start of that day.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
