/*
 * Builds the current user's to-do list for the finance workbench home page: gather the parent
 * view's check plan and per-org check flows, keep the user's unfinished tasks, split them into
 * delayed and normal, sort them and fill the task entry grid. beforeBindData drives everything.
 * getLongTime turns day-check seconds into clock times, convertDate cuts times to midnight, and
 * getSortAndFilterTasks orders and trims each group. The page cache key "taskIds" holds the
 * previous set of unfinished task ids as JSON. When that set is unchanged, only row statuses are
 * refreshed instead of rebuilding the grid.
 */
package kd.fi.fcc.formplugin.homepage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * 待办卡片
 */
public class PendingCardFormPlugin extends AbstractFormPlugin {
    /**
     * Key under which this card's page id is put into the parent view's page cache when the card
     * is created.
     */
    private static final String PENDING_CARD = "fcc_apphome_pending_card";
    private static final String STARTDAYTIME = "startdaytime";
    private static final String ENDDAYTIME = "enddaytime";
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String TASK_ENTRY = "entryentity";
    /**
     * Fields copied from a task into each entry row; "org" and "isdelay" are filled specially
     * rather than read from the task.
     */
    private static final String[] ENTRY_FIELDS = new String[]{"org", "tasknumber", STARTTIME, ENDTIME, "taskstatus", "isdelay"};
    private static final String EXECUTOR = "executor";
    private static final String PlanExecutionTor = "planexecutiontor";
    private static final String TASKTYPE = "tasknumber.tasktype";
    private static final String TASKSTATUS = "taskstatus";
    /**
     * Task type value that marks a task set; such tasks never appear on the card.
     */
    private static final String TASKSET = "1";
    private static final String CHECK_METHOD = "checkmethod";
    private static final String DAY_CHECK = "day_check";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String pageId = this.getView().getPageId();
        // Registers this card's page id on the parent so the parent's cache maps PENDING_CARD to
        // this page.
        this.getView().getParentView().getPageCache().put(PENDING_CARD, pageId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        //获取财务工作台查询条件
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
        if (null == checkoutPlan) {
            // With no plan the grid is emptied and the cached id list is dropped, so the next bind
            // with a plan always rebuilds in full.
            this.getModel().deleteEntryData(TASK_ENTRY);
            this.getPageCache().remove("taskIds");
            return;
        }
        String checkMethod = (String) this.getView().getParentView().getModel().getValue(CHECK_METHOD);
        Map<DynamicObject, Date> delayTaskMap = new HashMap<>(10);
        Map<DynamicObject, Date> normalTaskMap = new HashMap<>(10);
        Map<DynamicObject, DynamicObject> taskToOrg = new HashMap<>(10);
        //获取所有核算单位的核算情况
        Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
        if (checkoutFlows.isEmpty()) {
            this.getModel().deleteEntryData(TASK_ENTRY);
            this.getPageCache().remove("taskIds");
            return;
        }
        //获取所有未完成核算任务的id
        List<Long> taskIds = new ArrayList<>(checkoutFlows.size());
        for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
            DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
            DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
            for (DynamicObject checkDetail : checkDetails) {
                if (!TaskStatusEnum.DONE.getType().equals(checkDetail.getString(TASKSTATUS))) {
                    long taskId = checkDetail.getLong("id");
                    taskIds.add(taskId);
                }
            }
        }
        String taskIdStr = this.getPageCache().get("taskIds");
        //未完成核算任务没有变化时，只更新任务状态
        if (StringUtils.isNotEmpty(taskIdStr)) {
            List<Long> oldTaskIds = (List<Long>) SerializationUtils.fromJsonString(taskIdStr, List.class);
            //任务id与缓存一致的时候，则查询核算任务状态
            if (taskIds.containsAll(oldTaskIds) && oldTaskIds.containsAll(taskIds)) {
                Map<Long, String> taskStatus = HomePageCardUtil.getTaskStatus(taskIds);
                DynamicObjectCollection entry = this.getModel().getEntryEntity(TASK_ENTRY);
                for (int i = 0; i < entry.size(); i++) {
                    String oldStatus = (String) this.getModel().getValue(TASKSTATUS, i);
                    // Relies on each row's hidden "id" column written during the full rebuild to
                    // look up the fresh status.
                    Long taskId = (Long) this.getModel().getValue("id", i);
                    String newStatus = taskStatus.get(taskId);
                    //核算任务状态发生变化则更新
                    if (StringUtils.isNotEmpty(newStatus) && !newStatus.equals(oldStatus)) {
                        this.getModel().setValue(TASKSTATUS, newStatus, i);
                    }
                }
                this.getView().updateView(TASK_ENTRY);
                return;
            }
        }
        // The new signature is stored before rebuilding, so the next bind with the same ids takes
        // the status-only path.
        this.getPageCache().put("taskIds", SerializationUtils.toJsonString(taskIds));
        //工作台日期
        Date date = (Date) this.getView().getParentView().getModel().getValue("date");
        for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
            DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
            //核算单位
            DynamicObject org = checkoutFlow.getDynamicObject("org");
            DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
            // Stringified so it can match the string ids collected from the executor and planned
            // executor fields.
            String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
            for (DynamicObject checkDetail : checkDetails) {
                // A task counts as the user's if they are its executor or any of its planned
                // executors.
                Set<String> userIds = new HashSet<>();
                DynamicObject taskUser = checkDetail.getDynamicObject(EXECUTOR);
                if (taskUser != null) {
                    userIds.add(taskUser.getString("id"));
                }
                DynamicObjectCollection planExecutionTors = checkDetail.getDynamicObjectCollection(PlanExecutionTor);
                for (DynamicObject planExecutionTor : planExecutionTors) {
                    DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                    if (user != null) {
                        userIds.add(user.getString("id"));
                    }
                }
                String taskType = checkDetail.getString(TASKTYPE);
                String taskStatus = checkDetail.getString(TASKSTATUS);
                //非任务集类型的任务，并且处理人为当前用户,任务未完成
                if (!TASKSET.equals(taskType) && userIds.contains(currentUserId) && !TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                    //按天核算、计算任务的开始、结束时间就是按天的时间+起始时间
                    if (DAY_CHECK.equals(checkMethod)) {
                        // In day-check mode start and end become the workbench date at the stored
                        // seconds of day; they are written back onto the task so the delay check
                        // and sorting below use them.
                        Date longstarttime = getLongTime(checkDetail, date, STARTDAYTIME);
                        Date longendtime = getLongTime(checkDetail, date, ENDDAYTIME);
                        checkDetail.set(STARTTIME, longstarttime);
                        checkDetail.set(ENDTIME, longendtime);
                    }
                    //计算是否延期或健康
                    Boolean isDelay = WorkBenchFormUtils.checkIsDelay(checkDetail, date, checkMethod);
                    if (isDelay) {
                        delayTaskMap.put(checkDetail, checkDetail.getDate(STARTTIME));
                        taskToOrg.put(checkDetail, org);
                    } else {
                        normalTaskMap.put(checkDetail, checkDetail.getDate(STARTTIME));
                        taskToOrg.put(checkDetail, org);
                    }
                }
            }
        }
        // Today at local midnight from the system clock, not the workbench date; tasks starting
        // after today are filtered out.
        Date currentDate = convertDate(new Date());
        List<DynamicObject> sortedDelayTask = getSortAndFilterTasks(currentDate, delayTaskMap);
        List<DynamicObject> sortedNormalTask = getSortAndFilterTasks(currentDate, normalTaskMap);
        // Rows are rebuilt from scratch: delayed tasks first, then normal ones, sharing one
        // running row index.
        this.getModel().deleteEntryData(TASK_ENTRY);
        List<String> entryFields = Arrays.asList(ENTRY_FIELDS);
        int index = 0;
        for (DynamicObject delayTask : sortedDelayTask) {
            this.getModel().createNewEntryRow(TASK_ENTRY);
            Long id = delayTask.getLong("id");
            this.getModel().setValue("id", id, index);
            for (String field : entryFields) {
                if (field.equals("org")) {
                    this.getModel().setValue(field, taskToOrg.get(delayTask), index);
                } else if (field.equals("isdelay")) {
                    // Delay state comes from which group the task is in, not from a task field.
                    this.getModel().setValue("isdelay", DelayStatusEnum.DELAY.getType(), index);
                } else {
                    this.getModel().setValue(field, delayTask.get(field), index);
                }
            }
            index++;
        }
        for (DynamicObject normalTask : sortedNormalTask) {
            this.getModel().createNewEntryRow(TASK_ENTRY);
            Long id = normalTask.getLong("id");
            this.getModel().setValue("id", id, index);
            for (String field : entryFields) {
                if (field.equals("org")) {
                    this.getModel().setValue(field, taskToOrg.get(normalTask), index);
                } else if (field.equals("isdelay")) {
                    this.getModel().setValue("isdelay", DelayStatusEnum.NORMAL.getType(), index);
                } else {
                    this.getModel().setValue(field, normalTask.get(field), index);
                }
            }
            index++;
        }
    }

    /**
     * Puts a seconds-of-day value onto the date's calendar day in the system zone, e.g. 30600
     * gives 08:30:00. 86400 gives hour 24, mapped to 00:00 of the next day. Zero or negative
     * returns date unchanged; milliseconds are kept from date.
     */
    private Date getLongTime(DynamicObject checkDetail, Date date, String field) {
        int totalSeconds = checkDetail.getInt(field);
        if (totalSeconds <= 0) return date;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (24 == hours) {
            hours = 0;
        }
        // 将 Date 转换为 LocalDateTime
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        // 设置时、分、秒
        LocalDateTime updatedDateTime = localDateTime.withHour(hours).withMinute(minutes).withSecond(seconds).plusDays(totalSeconds / 86400);
        // 将 LocalDateTime 转换回 Date
        return Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Truncates to local midnight, so comparisons below are by calendar day only.
     */
    private Date convertDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Orders tasks by start time ascending, ties broken by the name of the task's "eorg" org, then
     * drops tasks whose start day is after currentDate. A task starting later today is kept
     * because only days are compared. Example: starts yesterday 10:00, today 09:00 and tomorrow
     * give the first two in that order.
     */
    private List<DynamicObject> getSortAndFilterTasks(Date currentDate, Map<DynamicObject, Date> taskMap) {
        List<Map.Entry<DynamicObject, Date>> list = new LinkedList<>(taskMap.entrySet());
        // 根据日期升序排序，如果日期相同则根据核算单位名称按字典排序
        Collections.sort(list, new Comparator<Map.Entry<DynamicObject, Date>>() {
            @Override
            public int compare(Map.Entry<DynamicObject, Date> o1, Map.Entry<DynamicObject, Date> o2) {
                int dateComparison = o1.getValue().compareTo(o2.getValue());
                if (dateComparison != 0) {
                    return dateComparison;
                } else {
                    // 如果日期相同，则根据核算单位名称按字典排序
                    String orgName1 = o1.getKey().getDynamicObject("eorg").getString("name");
                    String orgName2 = o2.getKey().getDynamicObject("eorg").getString("name");
                    return orgName1.compareTo(orgName2);
                }
            }
        });

        // 使用迭代器过滤 Entry 对象
        Iterator<Map.Entry<DynamicObject, Date>> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, Date> entry = iterator.next();
            Date date = entry.getValue();
            if (convertDate(date).compareTo(currentDate) > 0) {
                iterator.remove(); // 删除日期大于当前日期的 Entry
            }
        }

        // Returns only the task objects, in sorted order.
        List<DynamicObject> sortedValues = new ArrayList<>(taskMap.size());
        for (Map.Entry<DynamicObject, Date> entry : list) {
            sortedValues.add(entry.getKey());
        }
        return sortedValues;
    }
}
