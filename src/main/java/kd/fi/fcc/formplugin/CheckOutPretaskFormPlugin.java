/*
 * Shows a checkout task's prerequisite tasks in an entry grid, and lets the user reset finished or
 * failed prerequisites or send reminder messages about them. beforeBindData reads the checkout
 * flow id and the task ids from the show parameters and loads the flow detail. It then fills one
 * grid row per matching task entry, turning seconds-of-day values into times on the parent view's
 * date. The refresh button resets the statuses here, in the database and in the parent view's
 * grid, org tree, task sets and prerequisite status. For that it relies on JSON maps the parent
 * keeps in its page cache. The press button builds a localized message for each selected
 * unfinished task and sends it to that task's executor and planned executors.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;

/**
 * 前置任务列表展示
 */
public class CheckOutPretaskFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the check-method field read from the parent view's model; its value is compared with
     * DAY_CHECK and MONTH_CHECK to decide which time columns to hide.
     */
    private static final String CHECK_METHOD = "checkmethod";

    private static final String DAY_CHECK = "day_check";

    private static final String MONTH_CHECK = "month_check";

    private static final String REFRESH_BTN = "refresh";

    private static final String PRESS_BTN = "press";

    private static final String ENTRY = "entryentity";

    private static final String TASKSTATUS = "taskstatus";

    private static final String DELAYSTATUS = "isdelay";

    private static final String TRUEENDTIME = "trueendtime";

    private static final String STARTTIME = "starttime";

    private static final String ENDTIME = "endtime";

    /**
     * The day-time fields hold a number of seconds within a day in the flow detail, and are
     * written into the grid as Date values on the parent view's date.
     */
    private static final String STARTDAYTIME = "startdaytime";

    private static final String ENDDAYTIME = "enddaytime";

    /**
     * Grid field holding the id of the checkout flow detail each row was loaded from; messages use
     * it to look up the plan name.
     */
    private static final String CHECKOUTFLOW_ID = "checkoutflowid";

    /**
     * Grid field holding the id of the task set a row belongs to; a reset uses it to find which
     * task sets need their status recomputed.
     */
    private static final String PID = "pid";

    /**
     * 个人工作台标识
     */
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";

    /**
     * 前置任务状态
     */
    private static final String PRETASKSTATUS = "pretaskstatus";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners, click would never be called for the two toolbar buttons.
        this.addClickListeners(REFRESH_BTN, PRESS_BTN);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The buttons stay visible when no formName is passed; they are hidden only when a
        // formName is given and it is not the personal workbench.
        if (customParams.containsKey("formName")) {
            String formName = (String) customParams.get("formName");
            if (!PERSON_WORKBENCH.equals(formName)) {
                getView().setVisible(false, REFRESH_BTN, PRESS_BTN);
            }
        }

        // Daily checks hide the date-based start and end columns, and monthly checks hide the
        // time-of-day columns, so only one pair matches the parent's check method.
        String checkMethod = (String) this.getView().getParentView().getModel().getValue(CHECK_METHOD);
        if (DAY_CHECK.equals(checkMethod)) {
            getView().setVisible(false, STARTTIME, ENDTIME);
        } else if (MONTH_CHECK.equals(checkMethod)) {
            getView().setVisible(false, STARTDAYTIME, ENDDAYTIME);
        }
        // The parent's date is the base day for the time-of-day conversion and for the delay check
        // in setCheckFields.
        Date date = (Date) this.getView().getParentView().getModel().getValue("date");
        // Rows are filled only when both parameters are present; otherwise the grid stays empty.
        if (customParams.containsKey("checkOutId") && customParams.containsKey("taskIdSet")) {
            Long checkOutId = (Long) customParams.get("checkOutId");
            // 需要查询的前置任务
            List<Long> pretaskIds = (List<Long>) customParams.get("taskIdSet");
            // 结账流程-明细表数据
            DynamicObject checkOut = BusinessDataServiceHelper.loadSingleFromCache(
                "fcc_checkout_flow_detail", String.join(",", getFields()),
                new QFilter[] {new QFilter("id", "=", checkOutId)});

            // A missing flow detail leaves the grid empty, and no pretaskNum is cached.
            if (null != checkOut) {
                DynamicObjectCollection tasks = checkOut.getDynamicObjectCollection("taskentry");
                // 筛选符合条件的前置任务实体数据
                List<DynamicObject> pretasks =
                    tasks.stream().filter(r -> pretaskIds.contains(r.getLong("id"))).collect(Collectors.toList());
                // 逐行填充前置任务
                int row = 0;
                // row counts from 0 and follows each created row, so setCheckFields writes into
                // the row that createNewEntryRow just added.
                for (DynamicObject pretask : pretasks) {
                    this.getModel().createNewEntryRow(ENTRY);
                    setCheckFields(checkMethod, date, pretask, row, checkOut.getLong("id"));
                    row++;
                }
                // The number of rows filled is kept in the page cache as a string.
                this.getPageCache().put("pretaskNum", String.valueOf(row));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        EntryGrid entryGrid = this.getControl(ENTRY);
        // The selection is read once and passed to whichever action runs; the refresh path checks
        // for an empty selection itself.
        int[] selectRows = entryGrid.getSelectRows();
        if (REFRESH_BTN.equals(key)) {
            // updateView on the whole entry redraws the status cells that refreshTaskStatus
            // changed row by row in the model.
            this.refreshTaskStatus(selectRows);
            this.getView().updateView(ENTRY);
        } else if (PRESS_BTN.equals(key)) {
            // Type 2 makes sendMessageWithBusiness skip completed tasks and use the reminder title
            // and text.
            int btnType = 2;
            this.sendMessageWithBusiness(selectRows, btnType);
            this.getView().showSuccessNotification(
                ResManager.loadKDString("催办消息发送成功。", "CheckOutPretaskFormPlugin_10",
                    "fi-fcc-formplugin", new Object[0]));
        }
    }

    /**
     * 重置任务状态
     */
    private Set<Integer> refreshTaskStatus(int[] selectRows) {
        // 1、收集选中任务实体数据
        if (selectRows == null || selectRows.length == 0) {
            // With nothing selected the method returns null before it reads any cache or changes
            // any status.
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务。",
                "CheckOutPretaskFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
            return null;
        }
        // 2、和任务的流程状态做校验
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY);
        // These sets store grid row indexes, not task ids; the later steps turn indexes back into
        // ids through the model.
        Set<Integer> successRows = new HashSet<>(selectRows.length);// 重置成功的行号
        // Rows reset from DONE are collected separately so the flow's count can be rolled back for
        // them.
        Set<Integer> successReverseRows = new HashSet<>(selectRows.length);// 重置成功的行号(已完成重置时还需要从已完成数量回退计数)
        Set<Integer> failedReverseRows = new HashSet<>(selectRows.length);// 重置成功的行号(已失败重置时还需要从失败数量回退计数)
        int successCount = 0;
        // 后置任务已完成的前置任务id
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Ids of prerequisites whose follow-up task is already finished, passed in by the caller;
        // such rows cannot be reset here.
        List<Long> donePreTasks = (List<Long>)customParams.get("donePreTasks");    // 传参时已知后置任务状态
        boolean isResetValid = true;    // 状态重置是否有效
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            DynamicObject task = dynamicObject.getDynamicObject("tasknumber");
            // A blocked row only gets a tip and is skipped, so the loop goes on and other eligible
            // rows are still set to NOT_START in this grid's model.
            if (donePreTasks.contains(dynamicObject.getLong("id"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "结账任务“%1$s”的后置任务为“已完成”，无法重置，请先重置后置任务的状态。",
                    "CheckOutPretaskFormPlugin_16", "fi-fcc-formplugin", new Object[0]),
                    task.getString("number")));
                isResetValid = false;
                continue; // 不截断 只提示
            }
            // Only DONE and FAILED rows change; rows in any other status are silently left as they
            // are and not counted.
            String taskStatus = dynamicObject.getString(TASKSTATUS);
            // 只有已完成或失败的才可以重置
            if (TaskStatusEnum.DONE.getType().equals(taskStatus)
                || TaskStatusEnum.FAILED.getType().equals(taskStatus)) {
                // 3、更改前置任务状态为未开始。
                this.getModel().setValue(TASKSTATUS, TaskStatusEnum.NOT_START.getType(), selectRow);
                successRows.add(selectRow);
                successCount++;
                if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                    successReverseRows.add(selectRow);
                }
                if (TaskStatusEnum.FAILED.getType().equals(taskStatus)) {
                    failedReverseRows.add(selectRow);
                }
            }
        }
        // If a selected row was blocked and no other row was reset, the method returns here, before
        // the success notice, the database writes and the updates to the parent view.
        if (!isResetValid && successRows.isEmpty()) {
            return null;
        }
        // successCount counts the rows actually reset, for example 2 when three rows are selected
        // and one is still in progress.
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
            "已完成或失败的结账任务才能重置状态，已成功重置%s个任务状态。", "CheckOutPretaskFormPlugin_1",
            "fi-fcc-formplugin", new Object[0]), successCount));
        // The parent keeps three JSON maps in its page cache: task id to parent grid row, task-set
        // id to child ids, and task id to its prerequisite ids.
        String taskSetRowStr =
            this.getView().getParentView().getPageCache().get("taskSetRow");
        String parentToChildStr =
            this.getView().getParentView().getPageCache().get("parentToChild");
        String taskToPretasksStr =
            this.getView().getParentView().getPageCache().get("taskToPretasks");
        // All three cached maps are needed; if any is empty, an error notice is shown and nothing
        // is written to the database or the parent.
        if (!StringUtils.isEmpty(taskSetRowStr) && !StringUtils.isEmpty(parentToChildStr)
            && !StringUtils.isEmpty(taskToPretasksStr)) {
            Map<String, Integer> taskSetRowMap =
                SerializationUtils.fromJsonString(taskSetRowStr, Map.class);
            Map<String, List<Long>> parentToChildMap =
                SerializationUtils.fromJsonString(parentToChildStr, Map.class);
            Map<String, List<Long>> taskToPretasksMap =
                SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);
            // 重置成功，修改主页面任务状态为未开始。
            refreshTaskStatus(successRows, taskSetRowMap, parentToChildMap, taskToPretasksMap);
            // 4、刷新父页面中以这些任务为前置任务的任务的前置任务状态
            refreshPreTaskStatus(successRows, taskToPretasksMap, taskSetRowMap);
            // 5、刷新任务统计
            IFormView parentView = this.getView().getParentView();
            // Status totals are recomputed from all of the parent's rows after both refresh steps,
            // so they include the reset statuses.
            WorkBenchFormUtils.showStatusTotal(parentView.getModel(), parentView,
                WorkBenchFormUtils.loadAllEntryRows(parentView));
            // sendFormAction pushes the parent view's pending changes to the client, because that
            // view is not the one handling this request.
            getView().sendFormAction(parentView);
            // 6、回退已完成/失败任务的计数
            WorkBenchFormUtils.updateCheckFlowSuccessNum(successReverseRows, false,
                CheckOutNumStatusEnum.SUCCESS_NUM, getModel());
            WorkBenchFormUtils.updateCheckFlowSuccessNum(failedReverseRows, false,
                CheckOutNumStatusEnum.FAIL_NUM, getModel());
        } else {
            this.getView().showErrorNotification(String.format(ResManager
                .loadKDString("页面缓存异常，请重新执行。", "CheckOutPretaskFormPlugin_2", "fi-fcc-formplugin", new Object[0])));
            return null;
        }
        return successRows;
    }

    // 重置任务及父页面对应任务、任务集的状态
    private void refreshTaskStatus(Set<Integer> successRows, Map<String, Integer> taskSetRowMap,
        Map<String, List<Long>> parentToChildMap, Map<String, List<Long>> taskToPretasksMap) {
        // An empty set returns at once, so no database writes, tree refresh or task-set recompute
        // take place.
        if (successRows.size() == 0) {
            return;
        }

        // 1、重置成功的任务状态置为未开始，并清空执行人和完成时间
        List<String> successRowIds =
            successRows.stream().map(r -> getModel().getValue("id", r).toString()).collect(Collectors.toList());
        for (String successRowId : successRowIds) {
            // For each task, writes NOT_START as its flow status with no executor or end time,
            // clears the executor column in the entry table, and removes the end time.
            CheckOutTaskHelper.writeTaskFlowStatus(Long.valueOf(successRowId),
                TaskStatusEnum.NOT_START.getType(), null,null);
            String sql = "UPDATE t_fcc_checkflow_det_entry SET fexecutorid = 0 WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, Long.valueOf(successRowId));
            WorkBenchFormUtils.deleteEndTime(Long.valueOf(successRowId));
        }
        // 2、父页面对应行状态修改为未开始
        IFormView parentView = getView().getParentView();
        // Tasks the parent grid does not show are dropped here, so only rows that are on the
        // parent page get updated.
        List<Integer> parentSuccessRows = successRowIds.stream().filter(taskSetRowMap::containsKey)
            .map(taskSetRowMap::get).collect(Collectors.toList());
        // For each matching parent row, clears the executor and actual end time and sets the
        // status to NOT_START, then redraws those three cells.
        for (int parentSuccessRow : parentSuccessRows) {
            parentView.getModel().setValue(TASKSTATUS, TaskStatusEnum.NOT_START.getType(),
                parentSuccessRow);
            parentView.getModel().setValue("executor", null, parentSuccessRow);
            parentView.getModel().setValue(TRUEENDTIME, null, parentSuccessRow);
            parentView.updateView(TASKSTATUS, parentSuccessRow);
            parentView.updateView("executor", parentSuccessRow);
            parentView.updateView(TRUEENDTIME, parentSuccessRow);
            this.getView().sendFormAction(parentView);
        }
        // 刷新负责组织树。（如果资源重置前组织节点已完成，重置成功后应该立刻更改）
        if (!parentSuccessRows.isEmpty()) {
            String focusNodeID = parentView.getPageCache().get("focusNodeId");
            String leafOrgIds = parentView.getPageCache().get("leafOrgIds");
            List<Long> leafOrgIdList = SerializationUtils.fromJsonString(leafOrgIds, List.class);
            WorkBenchTreeUtils.refreshOrgTree(parentView, leafOrgIdList, focusNodeID);
            this.getView().sendFormAction(parentView);
        }
        // 3、根据子任务状态刷新所属任务集的状态
        Set<Long> taskSetIds = new HashSet<>(successRows.size());
        for (int row : successRows) {
            taskSetIds.add((Long)this.getModel().getValue(PID, row));
        }
        // 只有任务集进入此逻辑
        for (Long taskSetId : taskSetIds) {
            // Only ids that are keys of the child map have children; a pid with no entry is
            // skipped.
            List<Long> childIds = parentToChildMap.get(taskSetId.toString());
            if (null != childIds) {
                // 查询子任务集合的任务状态
                List<String> childStatus = new ArrayList<>(childIds.size());
                // Child statuses are read from the parent grid after step 2 has written NOT_START
                // there, so the aggregate already sees the reset children; children not shown on
                // the parent page are left out.
                for (Long childId : childIds) {
                    if (taskSetRowMap.containsKey(childId.toString())) {
                        childStatus.add((String)parentView.getModel().getValue(TASKSTATUS,
                            taskSetRowMap.get(childId.toString())));
                    }
                }
                // The task-set status is derived from the statuses of the children found on the
                // parent page only.
                String status = WorkBenchFormUtils.getTaskSetStatus(childStatus);
                // 更新父页面任务集状态
                if (taskSetRowMap.containsKey(taskSetId.toString())) {
                    int row = taskSetRowMap.get(taskSetId.toString());
                    // 存储任务状态
                    DynamicObject parentTaskEntry = parentView.getModel()
                        .getEntryEntity("treeentryentity").get(row);
                    if (parentTaskEntry != null) {
                        // The new aggregate status is stored for the task set, and its end time is
                        // deleted, just as for a single reset task.
                        CheckOutTaskHelper.writeTaskFlowStatus(parentTaskEntry.getLong("id"), status,
                            null,  null);
                        WorkBenchFormUtils.deleteEndTime(parentTaskEntry.getLong("id"));
                    }
                    parentView.getModel().setValue(TASKSTATUS, status, row);
                    parentView.getModel().setValue(TRUEENDTIME, null, row);
                    parentView.updateView(TASKSTATUS, row);
                    parentView.updateView(TRUEENDTIME, row);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    // 刷新父页面中以重置任务为前置任务的任务的前置任务状态
    private void refreshPreTaskStatus(Set<Integer> successRows,
        Map<String, List<Long>> taskToPretasksMap, Map<String, Integer> taskSetRowMap) {
        for (int row : successRows) {
            // Each reset task is treated as a prerequisite and looked up by its task-entry id.
            Long pretaskId = (Long)this.getModel().getValue("id", row);
            // 前置任务校验
            for (Map.Entry<String, List<Long>> entry : taskToPretasksMap.entrySet()) {
                List<Long> pretasks = entry.getValue();
                String taskId = entry.getKey();
                // 如果该任务有该前置任务并且该任务在父页面
                if (pretasks.contains(pretaskId) && taskSetRowMap.containsKey(taskId)) {
                    // Only tasks that appear on the parent page have a row to update; the others
                    // are skipped.
                    int taskRow = taskSetRowMap.get(taskId);
                    // 重新刷新前置任务状态。
                    List<String> preTaskStatus =
                        WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks));
                    String parentPreTaskStatus = WorkBenchFormUtils.getTaskSetStatus(preTaskStatus);
                    IFormView parentView = this.getView().getParentView();
                    parentView.getModel().setValue(PRETASKSTATUS, parentPreTaskStatus, taskRow);
                    parentView.updateView(PRETASKSTATUS, taskRow);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    private void setCheckFields(String checkMethod, Date date, DynamicObject pretask, int row,
        Long checkOutId) {
        List<String> fields = getFields();
        for (String field : fields) {
            // The flow id and the task-set pid are written for every row, whatever fields come
            // next, because refresh and press read them from the grid.
            this.getModel().setValue(CHECKOUTFLOW_ID, checkOutId, row);
            this.getModel().setValue(PID, pretask.getLong(PID), row);
            // The header id and pid are skipped here because they were written above; org is not
            // in getFields, so that check never matches.
            if (field.equals("id") || field.equals("taskentry.pid") || field.equals("org")) {
                continue;
            }
            // Strips the entry prefix, so taskentry.starttime becomes starttime, and taskentry.id
            // becomes id and fills the row's id column from the task entry's id.
            field = field.substring(field.lastIndexOf('.') + 1);
            if (STARTDAYTIME.equals(field) || ENDDAYTIME.equals(field)) {
                // 日内时间以秒数存储，换算为当天的时刻
                if (null != pretask.get(field) && pretask.getInt(field) > 0) {
                    int totalSeconds = pretask.getInt(field);
                    // Example: 30600 seconds gives 8 hours, 30 minutes, 0 seconds, so the time
                    // shown is 08:30:00 on the parent's date.
                    int hours = totalSeconds / 3600;
                    int minutes = (totalSeconds % 3600) / 60;
                    int seconds = totalSeconds % 60;
                    // 86400 seconds gives 24 hours, which withHour cannot take; it is changed to
                    // 0 and a day is added, so the time becomes 00:00:00 of the next day.
                    if (24 == hours) {
                        hours = 0;
                    }
                    // The time-of-day is applied in the system default time zone to the parent's
                    // date, and the nanoseconds from that date are kept.
                    LocalDateTime localDateTime = LocalDateTime
                        .ofInstant(date.toInstant(), ZoneId.systemDefault());
                    LocalDateTime updatedDateTime =
                        localDateTime.withHour(hours).withMinute(minutes).withSecond(seconds).plusDays(totalSeconds / 86400);
                    Date updatedDate =
                        Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
                    this.getModel().setValue(field, updatedDate, row);
                }
                continue;
            }
            if (DELAYSTATUS.equals(field)) {
                // The delay flag is worked out from the task entry, the parent's date and the
                // check method, not copied from the stored isdelay value.
                String isDelay = WorkBenchFormUtils.checkIsDelay(pretask, date, checkMethod)
                    ? DelayStatusEnum.DELAY.getType() : DelayStatusEnum.NORMAL.getType();
                this.getModel().setValue(field, isDelay, row);
                continue;
            }
            this.getModel().setValue(field, pretask.get(field), row);

        }
    }

    private List<String> getFields() {
        // The same list serves as the comma-joined select fields for loadSingleFromCache and as
        // the columns setCheckFields copies into the grid, so both stay in step.
        List<String> fields = new ArrayList<>(17);
        fields.add("id");
        fields.add("taskentry.id");
        fields.add("taskentry.pid");
        fields.add("taskentry.eorg");
        fields.add("taskentry.ebizorg");
        fields.add("taskentry.type");
        fields.add("taskentry.bizbooktype");
        fields.add("taskentry.isdelay");
        fields.add("taskentry.tasknumber");// 任务名称
        fields.add("taskentry.taskstatus");
        fields.add("taskentry.starttime");
        fields.add("taskentry.endtime");
        fields.add("taskentry.startdaytime");
        fields.add("taskentry.enddaytime");
        fields.add("taskentry.trueendtime");
        fields.add("taskentry.checkoutexplain");
        fields.add("taskentry.executor");
        fields.add("taskentry.planexecutiontor");
        return fields;
    }

    /**
     * 向选中任务的执行人和计划执行人发送消息：btnType 为 2 时为催办，为 1 时为状态重置通知
     */
    private void sendMessageWithBusiness(int[] selectRows, int btnType) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY);
        long currUserId = UserServiceHelper.getCurrentUserId();
        String userName = RequestContext.get().getUserName();
        LocaleString tagName = ResManager.getLocaleString("结账驾驶舱",
            "CheckOutPretaskFormPlugin_11", "fi-fcc-formplugin");
        LocaleString title = ResManager.getLocaleString("结账任务状态重置",
            "CheckOutPretaskFormPlugin_12", "fi-fcc-formplugin");
        // The title stays the reset-notice title unless the type is 2; the shown code calls this
        // method only with 2.
        if (btnType == 2) {
            title = ResManager.getLocaleString("结账任务催办",
                "CheckOutPretaskFormPlugin_13", "fi-fcc-formplugin");
        }
        String entityNumber = PERSON_WORKBENCH;
        // Flow ids are gathered first so that every plan name is loaded in one query instead of
        // one per row.
        Set<Long> checkOutIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            checkOutIds.add(dynamicObject.getLong(CHECKOUTFLOW_ID));
        }
        QFilter qFilter = new QFilter("id", "in", checkOutIds);
        DynamicObject[] flowDetails = BusinessDataServiceHelper
            .load("fcc_checkout_flow_detail", "id,plan.name", new QFilter[] {qFilter});
        // Plan names are kept as locale strings, so the message text can be built in each
        // language.
        Map<Long, ILocaleString> planNameMap = Arrays.stream(flowDetails)
            .collect(Collectors.toMap(r -> r.getLong("id"), r -> (ILocaleString)r.get("plan.name")));
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);

            if (btnType == 2) {
                // 已完成的任务无需催办
                String taskStatus = dynamicObject.getString(TASKSTATUS);
                // Reminders skip completed tasks; other statuses, including failed, are still sent
                // a reminder.
                if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                    continue;
                }
            }

            // The executor and the planned executors go into one set, so a user in both roles gets
            // a single message.
            Set<Long> receivers = new HashSet<>(16);
            DynamicObject executor = dynamicObject.getDynamicObject("executor");// 任务执行人
            if (executor != null) {
                receivers.add(executor.getLong("id"));
            }
            DynamicObjectCollection planExecutionTors =
                dynamicObject.getDynamicObjectCollection("planexecutiontor");// 计划执行人
            for (DynamicObject planExecutionTor : planExecutionTors) {
                DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                if (user != null) {
                    receivers.add(user.getLong("id"));
                }
            }
            // The org and task names are read as locale strings for each row, so the later format
            // call can use each language's text.
            DynamicObject eorg = dynamicObject.getDynamicObject("eorg");
            ILocaleString orgName = (ILocaleString)eorg.get("name");
            DynamicObject tasknumber = dynamicObject.getDynamicObject("tasknumber");
            ILocaleString taskName = (ILocaleString)tasknumber.get("name");
            long checkoutflowid = dynamicObject.getLong(CHECKOUTFLOW_ID);
            ILocaleString localeContent = null;
            Map<String, String> contentValues = new HashMap<String, String>();
            // Each language's template is filled with that language's plan, org and task names and
            // the current user's name; languages where the plan name is missing get no text.
            if (btnType == 2) {
                ResManager
                    .getLocaleString(
                        "您负责的结账计划“%1$s”核算组织“%2$s”的结账任务“%3$s”未完成，已影响后置任务执行，后置任务执行人%4$s提醒您尽快处理。",
                        "CheckOutPretaskFormPlugin_15", "fi-fcc-formplugin")
                    .forEach((k, v) -> {
                        // 根据ID取结账名称,保证多语言
                        if (planNameMap.get(checkoutflowid) != null) {
                            String content = String.format(v,
                                planNameMap.get(checkoutflowid).get(k), orgName.get(k),
                                taskName.get(k), userName);
                            contentValues.put(k, content);
                        }
                    });
                localeContent = LocaleString.fromMap(contentValues);
            } else if (btnType == 1) {
                ResManager
                    .getLocaleString(
                        "您负责的结账计划“%1$s”核算组织“%2$s”结账任务“%3$s”的状态已被后置任务执行人“%4$s”重置，请及时关注处理。操作路径：“结账驾驶舱>个人工作台”。",
                        "CheckOutPretaskFormPlugin_14", "fi-fcc-formplugin")
                    .forEach((k, v) -> {
                        // The reset-notice branch uses the plan name without checking it for null.
                        String content = String.format(v, planNameMap.get(checkoutflowid).get(k),
                            orgName.get(k), taskName.get(k), userName);
                        contentValues.put(k, content);
                    });
                localeContent = LocaleString.fromMap(contentValues);
            }
            // One message is sent per selected row, even when several rows share the same
            // receivers.
            sendMessage(title, localeContent, currUserId, tagName, entityNumber, receivers);
        }

    }

    private void sendMessage(ILocaleString title, ILocaleString content, long senderId,
        ILocaleString tag, String entityNumber, Set<Long> receivers) {
        // The list only ever holds this one message, so the loop below runs once.
        List<MessageInfo> messageInfos = new ArrayList<>();
        MessageInfo message = new MessageInfo();
        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageTag(tag);
        message.setUserIds(receivers.stream().collect(Collectors.toList()));
        message.setSenderId(senderId);
        message.setEntityNumber(entityNumber);
        message.setType("message");
        message.setOperation("submit");
        // The same fixed id is used as the business data id and as pkId in the content link,
        // together with the personal workbench form id.
        message.setBizDataId(1972058526805354496L);
        String clientUrl = UrlService.getDomainContextUrl();
        message.setContentUrl(
            clientUrl + "/index.html?formId=" + entityNumber + "&pkId=" + 1972058526805354496L);

        StringBuilder notifyType = new StringBuilder();
        // Only the message-center channel is added to the notify type.
        notifyType.append(MessageChannels.MC.getNumber());

        message.setNotifyType(notifyType.toString());

        messageInfos.add(message);
        // 发送消息中心消息。
        for (MessageInfo info : messageInfos) {
            // Each message is sent to the message center and then published as a fcc_message_info
            // event, with its JSON wrapped under the key messageInfo for subscribers.
            MessageCenterServiceHelper.sendMessage(info);

            // 发布消息事件
            Map<String, String> map = new HashMap<>();
            map.put("messageInfo", JSON.toJSONString(info));
            String json = JSON.toJSONString(map);
            EventServiceHelper.triggerEventSubscribe("fcc_message_info", json);
        }

    }

}
