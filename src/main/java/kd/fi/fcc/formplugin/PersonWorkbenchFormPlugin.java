/*
 * Marks the status of selected closing tasks in the person-view workbench grid and keeps the
 * related rows and closing counters in step. After the doing, done or statusrefresh operation,
 * afterDoOperation checks the closing plan, then changeTaskStatus or reverseTaskStatus validates
 * each selected row against live statuses from t_fcc_checkflow_det_entry. Those methods
 * batch-update the table, then call refreshTaskSetStatus to recompute parent task sets level by
 * level and refreshPreTaskStatus to refresh the predecessor-status cell of successor rows. All of
 * them rely on three JSON maps in the page cache: taskSetRow, parentToChild and taskToPretasks.
 * Marking done also sends to-dos to successor executors, and a reset sends notices to the plan
 * executors.
 */
package kd.fi.fcc.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * 结账驾驶舱：人员视角插件
 */
public class PersonWorkbenchFormPlugin extends AbstractFormPlugin {
    /**
     * Operation keys compared with getOperateKey() in afterDoOperation. EXECUTE only triggers the
     * plan check and has no branch of its own in this class.
     */
    private static final String EXECUTE = "execute";
    private static final String DOING = "doing";
    private static final String DONE = "done";
    private static final String REFRESH = "statusrefresh";
    /**
     * Key of the task tree entry. The same key names the grid control, the entry collection read
     * from the model and the view region refreshed after marking.
     */
    private static final String TASK_ENTRY = "treeentryentity";
    /**
     * Dotted path that reads tasktype through the tasknumber base data of an entry row. It is used
     * only by the single-row pre-checks, while the loops read the same value through taskTypeProp.
     */
    private static final String TASKTYPE = "tasknumber.tasktype";
    private static final String TASKSTATUS = "taskstatus";
    private static final String PRETASKS = "pretasks";
    /**
     * Entry field holding the combined status of a row's predecessors. An empty value means the
     * row has none, and marking is allowed only when it is empty or equals DONE, unless the batch
     * rule in changeTaskStatus lifts the check.
     */
    private static final String PRETASKSTATUS = "pretaskstatus";
    private static String TRUESTARTTIME = "truestarttime";
    private static String TRUEENDTIME = "trueendtime";
    private static final String CHECKOUTPLAN = "checkoutplan";
    /**
     * Task type codes as stored in tasktype. TASKSET rows are never marked or reset, PROGRAMTYPE
     * rows can only be marked done, and PERSONTYPE (manual) rows accept every mark.
     */
    private static final String TASKSET = "1";
    private static final String PROGRAMTYPE = "2";
    private static final String PERSONTYPE = "3";
    /**
     * Form number compared with the model's entity name in refreshTaskSetStatus to decide whether
     * only the current user's child tasks count toward a parent's status.
     */
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";

    /**
     * The workbench loads its business data (grid, page-cache maps, org tree, counters) when it
     * opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        WorkBenchFormUtils.refreshBizData(this.getView());
    }

    /**
     * Any other operation key skips the plan check and still reaches the selection check. On an
     * empty selection only tasktransfer and exportentry stay silent; every other key shows the
     * select-a-task tip.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (DOING.equals(key) || DONE.equals(key) || REFRESH.equals(key) || EXECUTE.equals(key)) {
            // On a missing or unpublished plan, checkPlanStatus has already shown a tip, so the
            // handler only stops.
            if (!this.checkPlanStatus()) {
                return;
            }
        }
        EntryGrid entryGrid = this.getControl(TASK_ENTRY);
        // The selection holds grid row indexes. The marking methods use these indexes both on the
        // entry collection and in getModel().getValue(field, row).
        int[] selectRows = entryGrid.getSelectRows();
        if (null == selectRows || selectRows.length == 0) {
            if (!"tasktransfer".equals(key) && !"exportentry".equals(key)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("请选择要执行的任务。",
                                "PersonWorkbenchFormPlugin_3",
                                "fi-fcc-formplugin", new Object[] {})));
            }
        } else {
            //进行中，已完成，状态重置
            boolean isExecuted = false;
            // Only these three keys change data. EXECUTE, or any other key with rows selected,
            // does nothing further here.
            if (DOING.equals(key)) {
                //进行中
                this.changeTaskStatus(selectRows, TaskStatusEnum.DOING.getType());
                isExecuted = true;
            } else if (DONE.equals(key)) {
                //已完成
                this.changeTaskStatus(selectRows, TaskStatusEnum.DONE.getType());
                isExecuted = true;
                // Runs after changeTaskStatus has written the done statuses, so the predecessor
                // statuses it reads back already include the rows just marked. It runs even when
                // some rows failed validation or the method returned early.
                this.checkSendMessage(selectRows);

            } else if (REFRESH.equals(key)) {
                //状态重置
                this.reverseTaskStatus(selectRows);
                isExecuted = true;
            }
            // Both refreshes run even when the marking method returned on a validation tip, so the
            // grid and progress figures are re-read either way.
            if (isExecuted) {
                //更新视图的结账任务信息
                this.getView().updateView(TASK_ENTRY);
                //刷新业务数据，查询最新进度
                WorkBenchFormUtils.refreshBizData(this.getView());
            }
        }
    }

    /**
     * 任务标注状态。
     *
     * @param selectRows      选中的行。
     * @param targetStatusStr 目标任务状态。
     */
    private void changeTaskStatus(int[] selectRows, String targetStatusStr) {
        //向上挤压的任务集的pageCache
        String taskSetRowStr = this.getPageCache().get("taskSetRow");
        //向上挤压的任务集依赖的子任务的pageCache
        String parentToChildStr = this.getPageCache().get("parentToChild");
        //子任务依赖的前置任务的pageCache
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        // All three cache entries must hold JSON maps before this method runs. Without any of them
        // the parent and successor refreshes cannot find their rows, so the method stops before
        // touching any data.
        if (StringUtils.isEmpty(taskSetRowStr) || StringUtils.isEmpty(parentToChildStr)
                || StringUtils.isEmpty(taskToPretasksStr)) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("页面缓存异常，请重新执行。",
                            "PersonWorkbenchFormPlugin_10",
                            "fi-fcc-formplugin", new Object[] {})));
            return;
        }
        //向上挤压的任务集的map
        Map<String, Integer> taskSetRowMap = (Map<String, Integer>) SerializationUtils
                .fromJsonString(this.getPageCache().get("taskSetRow"), Map.class);
        //向上挤压的任务集依赖的子任务map
        Map<String, List<Long>> parentToChildMap = (Map<String, List<Long>>) SerializationUtils
                .fromJsonString(this.getPageCache().get("parentToChild"), Map.class);
        //子任务依赖的前置任务的map
        Map<String, List<Long>> taskToPretasksMap = (Map<String, List<Long>>) SerializationUtils
                .fromJsonString(taskToPretasksStr, Map.class);

        // successRows feeds the parent and successor refreshes. successDoneRows raises the closing
        // record's success count, and the warn and fail sets lower the warn and fail counts for
        // rows that leave those states.
        Set<Integer> successRows = new HashSet<>(selectRows.length);
        //成功执行的已完成的任务行，用于更新结账记录上的结账完成、警告、异常数量
        Set<Integer> successDoneRows = new HashSet<>(selectRows.length);
        // 状态由警告到成功和状态由异常到成功
        Set<Integer> warnToSuccessRows = new HashSet<>(selectRows.length);
        Set<Integer> failToSuccessRows = new HashSet<>(selectRows.length);

        // Grid row indexes address this collection directly, so the order of the entry collection
        // must match the grid.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TASK_ENTRY);
        //如果只选中一行，进行选择行的关键信息判断
        if (selectRows.length == 1) {
            DynamicObject dynamicObject = entity.get(selectRows[0]);
            String taskType = dynamicObject.getString(TASKTYPE);
            String taskStatus = dynamicObject.getString(TASKSTATUS);
            Long taskId = (Long) this.getModel().getValue("eid", selectRows[0]);
            //查询实时的任务状态
            StringBuilder querySQL = new StringBuilder();
            // The status is read fresh from the table, so a change made elsewhere since the grid
            // loaded is seen. If no row comes back, the grid's status is kept.
            querySQL.append("select ftaskstatus from t_fcc_checkflow_det_entry where fentryid =").append(taskId);
            try (DataSet dataSet = DB.queryDataSet("PersonWorkbenchFormPlugin.changeTaskStatus", DBRoute.of("fi"), querySQL.toString());) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    taskStatus = next.getString(0);
                }
            }
            String pretaskStatus = dynamicObject.getString(PRETASKSTATUS);
            String taskName = dynamicObject.getString("tasknumber.name");
            String checkoutExplain = dynamicObject.getString("checkoutexplain");
            // Example: a program task read as FAILED, with a closing explanation, passes both
            // checks. One read as DONE or DOING is refused. Any other combination falls to the
            // next branch, which lets only manual tasks through, so a task set or a program task
            // asked for DOING is refused there.
            if (targetStatusStr.equals(TaskStatusEnum.DONE.getType()) && PROGRAMTYPE.equals(taskType)) {
                //程序任务的执行状态只有异常或警告状态才能标注已完成
                if (!taskStatus.equals(TaskStatusEnum.FAILED.getType())
                        && !taskStatus.equals(TaskStatusEnum.WARN.getType())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“提示或失败”状态的程序任务才能标记“已完成”。",
                                    "PersonWorkbenchFormPlugin_12",
                                    "fi-fcc-formplugin", new Object[] {}));
                    return;
                } else if (StringUtils.isBlank(checkoutExplain)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请填写结账说明。",
                                    "PersonWorkbenchFormPlugin_15",
                                    "fi-fcc-formplugin", new Object[] {}));
                    return;
                }
            } else if (!PERSONTYPE.equals(taskType)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("手工任务才能状态标注。",
                                "PersonWorkbenchFormPlugin_1",
                                "fi-fcc-formplugin", new Object[] {})));
                return;
            }
            //前置任务状态
            if (StringUtils.isNotEmpty(pretaskStatus)
                    && !TaskStatusEnum.DONE.getType().equals(pretaskStatus)) {
                // Any predecessor status other than DONE blocks the single-row mark. The multi-row
                // loop can skip this check when the unfinished predecessors are selected too.
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("结账任务“%s”的前置任务未完成，不允许执行。",
                                "PersonWorkbenchFormPlugin_6",
                                "fi-fcc-formplugin", new Object[] {}),
                                taskName));
                return;
            }

            // The tip names the done status, but this branch catches any target equal to the live
            // status, for example DOING on a row that is already DOING.
            if (targetStatusStr.equals(taskStatus)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("结账任务“%s”的任务状态为“已完成”，无需重复标注。",
                                "PersonWorkbenchFormPlugin_26",
                                "fi-fcc-formplugin", new Object[]{}),
                                taskName));
                return;
            } else if (TaskStatusEnum.DONE.getType().equals(taskStatus)
                    && TaskStatusEnum.DOING.getType().equals(targetStatusStr)) {
                // A done task must go through a status reset before it can be marked in progress
                // again.
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("已完成的手工任务，不允许标注“进行中”，需要先状态重置。",
                                "PersonWorkbenchFormPlugin_8",
                                "fi-fcc-formplugin", new Object[] {}),
                                taskName));
                return;
            }
        }

        // The header stays empty when no program or manual row was selected, for example when only
        // task sets were chosen.
        String messageHeader = "";
        // Gathers one line per refused row under a fixed prefix. It is dropped before display when
        // no row failed.
        StringBuilder message = new StringBuilder(ResManager.loadKDString("失败原因：",
                "PersonWorkbenchFormPlugin_0",
                "fi-fcc-formplugin", new Object[]{}));
        //更新子任务、任务详细信息实体以及更新任务集的信息
        boolean hasFailed = false;
        //执行成功的行数
        int successRow = 0;
        // programTaskRows and personTaskRows count every selected row of each type, successful or
        // not, and choose the header wording. successRow and programTaskSuccessRows count only
        // rows actually marked.
        int programTaskSuccessRows = 0;
        int programTaskRows = 0;
        int personTaskRows = 0;
        //选中的所有任务id
        List<Long> selectTaskIds = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // Only manual rows enter selectTaskIds, so only selected manual tasks can cover an
            // unfinished predecessor in the batch rule below.
            if (PERSONTYPE.equals(this.getModel().getValue("tasktype", selectRow))) {
                selectTaskIds.add((Long) this.getModel().getValue("eid", selectRow));
            }
        }
        //前置任务
        List<Long> allPreTaskIds = new ArrayList<>(selectRows.length);
        // The predecessor ids of every selected row are pooled. The map is looked up by the
        // task's eid as a string, because JSON map keys are strings.
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            Long taskEntryId = dynamicObject.getLong("eid");
            List<Long> preTaskIds = taskToPretasksMap.get(String.valueOf(taskEntryId));
            if (null != preTaskIds && !preTaskIds.isEmpty()) {
                allPreTaskIds.addAll(taskToPretasksMap.get(String.valueOf(taskEntryId)));
            }
        }
        //获取未完成的前置任务
        List<Long> notDonePreTaskIds = WorkBenchFormUtils.getNotDoneTaskIds(allPreTaskIds);
        // Properties are resolved once from the entry type so that the loop can use getValueFast.
        // Name and tasktype live on the tasknumber base data, which is why they come from its
        // complex property type.
        DynamicObjectType entryType = entity.getDynamicObjectType();
        DynamicProperty taskNumberProp = entryType.getProperty("tasknumber");
        DynamicProperty trueStartTimeProp = entryType.getProperty(TRUESTARTTIME);
        DynamicProperty trueEndTimeProp = entryType.getProperty(TRUEENDTIME);
        DynamicProperty taskStatusProp = entryType.getProperty(TASKSTATUS);
        DynamicProperty taskTypeProp = ((BasedataProp) taskNumberProp)
                .getDynamicComplexPropertyType().getProperty("tasktype");
        DynamicProperty preTaskStatusProp = entryType.getProperty(PRETASKSTATUS);
        DynamicProperty taskNameProp = ((BasedataProp) taskNumberProp)
                .getDynamicComplexPropertyType().getProperty("name");
        DynamicProperty explainProp = entryType.getProperty("checkoutexplain");
        // 任务状态更新参数（不含开始时间）
        List<Object[]> paramsA = new ArrayList<>();
        // 任务状态更新参数（含开始时间）
        List<Object[]> paramsB = new ArrayList<>();
        //执行状态更新
        List<Long> taskIds = new ArrayList<>(16);
        // The eids of all selected rows, of any type, are queried together so that the loop
        // compares against live statuses.
        for (int selectRow : selectRows) {
            taskIds.add((Long) this.getModel().getValue("eid", selectRow));
        }
        Map<Long, String> taskStatusMap = new HashMap<>(16);
        // The IN list gets one bind placeholder per id from appendPlaceholder, for example three
        // ids give "in (?,?,?)", and the ids are passed as the bind values.
        if(taskIds.size() > 0) {
            StringBuilder querySQL = new StringBuilder();
            querySQL.append("select fentryid,ftaskstatus from t_fcc_checkflow_det_entry where fentryid in (")
                    .append(appendPlaceholder(taskIds.size())).append(")");
            try (DataSet dataSet = DB.queryDataSet("PersonWorkbenchFormPlugin.changeTaskStatus", DBRoute.of("fi"), querySQL.toString(), taskIds.toArray());) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    long taskId = next.getLong(0);
                    String taskStatus = next.getString(1);
                    taskStatusMap.put(taskId, taskStatus);
                }
            }
        }

        // The current user is loaded once and set as executor on every row that gets marked.
        DynamicObject curUser = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            //任务实体Id
            Long taskId = (Long) this.getModel().getValue("eid", selectRow);
            //任务执行状态
            String taskStatus = (String) taskStatusProp.getValueFast(dynamicObject);
            // Once any live status was read, the map value replaces the grid value for every row.
            // Only when the query returned nothing at all is the grid value used.
            if(!taskStatusMap.isEmpty()) {
                taskStatus = taskStatusMap.get(taskId);
            }
            //前置任务状态
            String pretaskStatus = (String) preTaskStatusProp.getValueFast(dynamicObject);
            //结账任务基础资料
            DynamicObject task = (DynamicObject) taskNumberProp.getValueFast(dynamicObject);
            //结账任务的名称
            String taskName = taskNameProp.getValueFast(task).toString();
            //结账任务的类型
            String taskType = (String) taskTypeProp.getValueFast(task);
            //实际开始时间
            Date trueStartTime = (Date) trueStartTimeProp.getValueFast(dynamicObject);
            //结账说明
            String checkoutExplain = (String) explainProp.getValueFast(dynamicObject);
            // Counting happens before validation, so a refused row still decides which header
            // wording appears.
            if (TaskTypeEnum.PROGRAM_TASK.getType().equals(taskType)) {
                programTaskRows++;
            } else if (TaskTypeEnum.MANUAL_TASKS.getType().equals(taskType)) {
                personTaskRows++;
            }
            // 标注已完成时，若未完成的前置任务都在本次选中范围内，则不校验前置任务
            Boolean checkPretask = true;
            // Example: manual rows A (predecessor not done) and B (depends on A) are selected
            // together. notDonePreTaskIds is [A] and selectTaskIds holds A, so B skips the
            // predecessor check and both can be marked done at once. The decision is made once for
            // the whole batch, and an empty notDonePreTaskIds also turns the check off.
            if (TaskStatusEnum.DONE.getType().equals(targetStatusStr)) {
                if (selectTaskIds.containsAll(notDonePreTaskIds)) {
                    checkPretask = false;
                }
            }
            // The branches run in a fixed order: predecessor, done-to-doing, task set, then rules
            // for the target status. The first match records the failure, and that row gets no
            // update.
            if (checkPretask && StringUtils.isNotEmpty(pretaskStatus)
                    && !TaskStatusEnum.DONE.getType().equals(pretaskStatus)) {
                message.append("\n").append(
                        String.format(ResManager.loadKDString("%s：前置任务未完成，不允许执行。",
                                "PersonWorkbenchFormPlugin_24",
                                "fi-fcc-formplugin", new Object[]{}),
                                taskName));
                hasFailed = true;
            } else if (TaskStatusEnum.DONE.getType().equals(taskStatus)
                    && TaskStatusEnum.DOING.getType().equals(targetStatusStr)) {
                message.append("\n").append(
                        String.format(ResManager.loadKDString("%s：已完成的手工任务，不允许标注“进行中”，需要先状态重置。",
                                "PersonWorkbenchFormPlugin_20",
                                "fi-fcc-formplugin", new Object[] {}),
                                taskName));
                hasFailed = true;
            } else if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                message.append("\n").append(
                        String.format(ResManager.loadKDString("%s：任务集不允许标注状态。",
                                "PersonWorkbenchFormPlugin_21",
                                "fi-fcc-formplugin", new Object[] {}),
                                taskName));
                hasFailed = true;
            } else if (targetStatusStr.equals(TaskStatusEnum.DONE.getType())) {
                if (targetStatusStr.equals(taskStatus)) {
                    message.append("\n").append(
                            String.format(ResManager.loadKDString("结账任务“%s”的任务状态为“已完成”，无需重复标注。",
                                    "PersonWorkbenchFormPlugin_26",
                                    "fi-fcc-formplugin", new Object[]{}),
                                    taskName));
                    hasFailed = true;
                } else {
                    // This value comes from the grid, not from the live status used above. The
                    // same grid value decides which counters change after a successful mark.
                    String oldStatus = (String) this.getModel().getValue(TASKSTATUS, selectRow);
                    if (TaskTypeEnum.PROGRAM_TASK.getType().equals(taskType)) {
                        if (TaskStatusEnum.WARN.getType().equals(oldStatus)
                                || TaskStatusEnum.FAILED.getType().equals(oldStatus)) {
                            // Example: a program task in WARN with an empty closing explanation
                            // fails with this message. With text present it goes on to the update.
                            if (StringUtils.isBlank(checkoutExplain)) {
                                message.append("\n").append(
                                        String.format(ResManager.loadKDString("%s：请填写结账说明。",
                                                "PersonWorkbenchFormPlugin_22",
                                                "fi-fcc-formplugin", new Object[] {}),
                                                taskName));
                                hasFailed = true;
                                // continue skips the update and all counter bookkeeping for this
                                // row only; the loop goes on with the next row.
                                continue;
                            }
                        } else {
                            message.append("\n").append(
                                    String.format(ResManager.loadKDString("%s：只有“提示或失败”状态的程序任务才能标记“已完成”。",
                                            "PersonWorkbenchFormPlugin_23",
                                            "fi-fcc-formplugin", new Object[] {}),
                                            taskName));
                            hasFailed = true;
                            continue;
                        }
                    }
                    // Both parameter lists are passed in, and the batch updates after the loop
                    // consume them. paramsA feeds the statement that leaves the start time alone,
                    // and paramsB feeds the one that also sets it.
                    WorkBenchFormUtils.updateTaskDetail(taskId, targetStatusStr, trueStartTime, 
                            dynamicObject, taskStatusProp, trueStartTimeProp, 
                            trueEndTimeProp, paramsA, paramsB);
                    dynamicObject.set("executor", curUser);
                    // Manual successes go into successRow and program ones into
                    // programTaskSuccessRows, matching the two numbers in the header.
                    if (PERSONTYPE.equals(taskType)) {
                        successRow++;
                    } else if (PROGRAMTYPE.equals(taskType)) {
                        programTaskSuccessRows++;
                    }

                    // Only done marks enter successDoneRows, so a doing mark never changes the
                    // closing record's counters.
                    successRows.add(selectRow);
                    successDoneRows.add(selectRow);

                    //执行前为警告，成功后-1警告数
                    if (TaskStatusEnum.WARN.getType().equals(oldStatus)) {
                        warnToSuccessRows.add(selectRow);
                    }
                    //执行前为失败数，成功后-1失败数
                    if (TaskStatusEnum.FAILED.getType().equals(oldStatus)) {
                        failToSuccessRows.add(selectRow);
                    }
                }
            } else {
                // The DOING target applies only to manual tasks, and only when the live status
                // differs. A manual row already in the target status is skipped with no message
                // and no count.
                if (PERSONTYPE.equals(taskType)) {
                    if (!targetStatusStr.equals(taskStatus)) {
                        WorkBenchFormUtils.updateTaskDetail(taskId, targetStatusStr, trueStartTime, 
                                dynamicObject, taskStatusProp, trueStartTimeProp, 
                                trueEndTimeProp, paramsA, paramsB);
                        dynamicObject.set("executor", curUser);
                        successRows.add(selectRow);
                        successRow++;
                    }
                } else {
                    // Program tasks asked for a status other than done end here.
                    message.append("\n").append(
                            String.format(ResManager.loadKDString("%s：手工任务才能状态标注。",
                                    "PersonWorkbenchFormPlugin_25",
                                    "fi-fcc-formplugin", new Object[]{}),
                                    taskName));
                    hasFailed = true;
                }
            }
        }
        // Example: two manual rows and one program row selected, with one manual row marked. Both
        // types are present, so the header reports 1 manual and 0 program.
        if (programTaskRows > 0 && personTaskRows > 0) {
            messageHeader = String.format(ResManager.loadKDString("已成功标注%1$s个手工任务状态，%2$s个程序任务状态。",
                    "PersonWorkbenchFormPlugin_14",
                    "fi-fcc-formplugin", new Object[] {}),
                    successRow, programTaskSuccessRows);
        } else if (programTaskRows > 0) {
            messageHeader = String.format(ResManager.loadKDString("已成功标注%s个程序任务状态。",
                    "PersonWorkbenchFormPlugin_16",
                    "fi-fcc-formplugin", new Object[] {}),
                    programTaskSuccessRows);
        } else if (personTaskRows > 0) {
            messageHeader = String.format(ResManager.loadKDString("已成功标注%s个手工任务状态。",
                    "PersonWorkbenchFormPlugin_13",
                    "fi-fcc-formplugin", new Object[] {}),
                    successRow);
        }

        // A null message makes showCustomConfirm show only the header, with no detail text.
        if (!hasFailed) {
            message = null;
        }

        // The result dialog is shown before the database writes below, so it reflects validation
        // results only.
        this.showCustomConfirm(message, messageHeader);

        // The batch updates, the parent and successor refreshes and the counter updates all run
        // inside one TX.required() handle.
        try (TXHandle txHandle = TX.required()) {
            // 首先更新数据库
            if (paramsA.size() > 0) {
                // paramsA rows set status, end time and executor and leave the actual start time
                // untouched.
                DB.executeBatch(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftrueendtime = ?,fexecutorid = ? WHERE fentryid=?;", paramsA);
            }
            if (paramsB.size() > 0) {
                // paramsB rows also set the actual start time, for rows whose start still needs
                // recording.
                DB.executeBatch(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?,ftrueendtime = ?,fexecutorid= ? WHERE fentryid=?;", paramsB);
            }
            //更新任务集的状态
            this.refreshTaskSetStatus(successRows, taskSetRowMap, parentToChildMap, entity);
            //更新后置任务的前置任务状态
            this.refreshPreTaskStatus(successRows, taskSetRowMap, taskToPretasksMap);
            //已完成、警告、失败的数量
            WorkBenchFormUtils.updateCheckFlowSuccessNum(successDoneRows, true,
                    CheckOutNumStatusEnum.SUCCESS_NUM, this.getModel());
            // Done rows are passed with true, while warn and fail rows are passed with false. In
            // line with the notes above, a warn or fail turned done lowers that count by one.
            WorkBenchFormUtils.updateCheckFlowSuccessNum(warnToSuccessRows, false,
                    CheckOutNumStatusEnum.WARN_NUM, this.getModel());
            WorkBenchFormUtils.updateCheckFlowSuccessNum(failToSuccessRows, false,
                    CheckOutNumStatusEnum.FAIL_NUM, this.getModel());

        }
        // 更新缓存
        this.getModel().updateEntryCache(entity);

    }

    /**
     * 任务重置来标注状态
     *
     * @param selectRows 选中的行。
     */
    private void reverseTaskStatus(int[] selectRows) {
        //向上挤压的任务集的pageCache
        String taskSetRowStr = this.getPageCache().get("taskSetRow");
        //向上挤压的任务集依赖的子任务的pageCache
        String parentToChildStr = this.getPageCache().get("parentToChild");
        //子任务依赖的前置任务的pageCache
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        // Same cache precondition as changeTaskStatus, because the reset propagates to parents and
        // successors in the same way.
        if (StringUtils.isEmpty(taskSetRowStr) || StringUtils.isEmpty(parentToChildStr)
                || StringUtils.isEmpty(taskToPretasksStr)) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("页面缓存异常，请重新执行。",
                            "PersonWorkbenchFormPlugin_10",
                            "fi-fcc-formplugin", new Object[] {})));
            return;
        }
        //向上挤压的任务集的map
        Map<String, Integer> taskSetRowMap = (Map<String, Integer>) SerializationUtils
                .fromJsonString(this.getPageCache().get("taskSetRow"), Map.class);
        //向上挤压的任务集依赖的子任务map
        Map<String, List<Long>> parentToChildMap = (Map<String, List<Long>>) SerializationUtils
                .fromJsonString(this.getPageCache().get("parentToChild"), Map.class);
        //子任务依赖的前置任务的map
        Map<String, List<Long>> taskToPretasksMap = (Map<String, List<Long>>) SerializationUtils
                .fromJsonString(taskToPretasksStr, Map.class);
        //成功重置的行
        Set<Integer> successRows = new HashSet<>(selectRows.length);
        //成功重置的已完成的行数用于更新结账记录上的结账完成、警告、异常数量
        Set<Integer> successReverseRows = new HashSet<>(selectRows.length);
        // Each reset row is also sorted by the status it had before the reset, so each closing
        // counter can be lowered by the matching amount.
        Set<Integer> failReverseRows = new HashSet<>(selectRows.length);
        Set<Integer> warnReverseRows = new HashSet<>(selectRows.length);

        //结账任务明细分录
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TASK_ENTRY);
        //如果只选中一行，进行选择行的关键信息判断
        if (selectRows.length == 1) {
            DynamicObject dynamicObject = entity.get(selectRows[0]);
            String taskType = dynamicObject.getString(TASKTYPE);
            // A single selected task set is refused with a tip. In a multi-row selection, task
            // sets are skipped silently in the loop instead.
            if (TASKSET.equals(taskType)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有“程序任务/手工任务”才能执行状态重置。",
                                "PersonWorkbenchFormPlugin_17",
                                "fi-fcc-formplugin", new Object[]{})));
                return;
            }
        }
        // preTasks gathers the predecessors of every DONE row in the whole grid, not just the
        // selection, using grid statuses and the row's eid as the map key.
        List<Long> preTasks = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        List<DynamicObject> doneTasks = entryEntity.stream().filter(o -> o.getString(TASKSTATUS).equals(TaskStatusEnum.DONE.getType())).collect(Collectors.toList());
        if (doneTasks.size() > 0) {
            for (DynamicObject doneTask : doneTasks) {
                List<Long> preTask = taskToPretasksMap.get(doneTask.getString("eid"));
                if (preTask != null) {
                    preTasks.addAll(preTask);
                }
            }
        }
        // Properties are resolved once so that the loop can read and clear fields with
        // getValueFast and setValueFast.
        DynamicObjectType entryType = entity.getDynamicObjectType();
        DynamicProperty taskNumberProp = entryType.getProperty("tasknumber");
        DynamicProperty trueEndTimeProp = entryType.getProperty(TRUEENDTIME);
        DynamicProperty taskStatusProp = entryType.getProperty(TASKSTATUS);
        DynamicProperty executorProp = entryType.getProperty("executor");
        DynamicProperty taskTypeProp = ((BasedataProp) taskNumberProp)
                .getDynamicComplexPropertyType().getProperty("tasktype");
        DynamicProperty eidProp = entryType.getProperty("eid");

        List<Object[]> paramsA = new ArrayList<>();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            //结账任务基础资料
            DynamicObject task = (DynamicObject) taskNumberProp.getValueFast(dynamicObject);
            //结账任务的类型
            String taskType = (String) taskTypeProp.getValueFast(task);
            String taskStatus = (String) taskStatusProp.getValueFast(dynamicObject);
            // Task sets and rows already NOT_START are skipped. They have nothing to reset and no
            // counters to change.
            if (TASKSET.equals(taskType)
                    || TaskStatusEnum.NOT_START.getType().equals(taskStatus)) {
                continue;
            }

            Long taskId = (Long) eidProp.getValueFast(dynamicObject);
            // Example: if done task C lists B as a predecessor, resetting B is refused with a tip
            // naming B's number. The loop still goes on with the remaining rows.
            if (preTasks.size() > 0 && preTasks.contains(taskId)) {
                String taskNumber = task.getString("number");
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("结账任务“%1$s”的后置任务为“已完成”，无法重置，请先重置后置任务的状态。",
                                "PersonWorkbenchFormPlugin_11",
                                "fi-fcc-formplugin", new Object[]{}), taskNumber));
            } else {
                // The grid row is cleared in memory: executor null, status NOT_START, end time
                // null. The actual start time is kept, matching the SQL below, which also leaves
                // ftruestarttime alone.
                paramsA.add(new Object[]{taskId});
                executorProp.setValueFast(dynamicObject, null);
                taskStatusProp.setValueFast(dynamicObject, TaskStatusEnum.NOT_START.getType());
                trueEndTimeProp.setValueFast(dynamicObject, null);
                //已经变成未开始的行
                successRows.add(selectRow);
                //由已完成重置的行
                if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                    // A row can fall into at most one of these three sets, because it had one
                    // status before the reset.
                    successReverseRows.add(selectRow);
                }
                //由失败重置的行
                if (TaskStatusEnum.FAILED.getType().equals(taskStatus)) {
                    failReverseRows.add(selectRow);
                }
                //由警告重置的行
                if (TaskStatusEnum.WARN.getType().equals(taskStatus)) {
                    warnReverseRows.add(selectRow);
                }
            }
        }
        // 更新缓存
        this.getModel().updateEntryCache(entity);
        // Unlike changeTaskStatus, the entry cache is updated before the transaction here, so the
        // grid already shows the reset rows when the refreshes read it.
        try (TXHandle txHandle = TX.required()) {
            if (paramsA.size() > 0) {
                //更新结账任务执行明细的任务状态为未开始、TruEndTime
                DB.executeBatch(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = '" + TaskStatusEnum.NOT_START
                        .getType() + "',  ftrueendtime = null,fexecutorid = 0 WHERE fentryid=?;", paramsA);
            }
            //更新任务集的状态
            this.refreshTaskSetStatus(successRows, taskSetRowMap, parentToChildMap, entity);
            //更新后置任务的前置任务状态
            this.refreshPreTaskStatus(successRows, taskSetRowMap, taskToPretasksMap);
            //重置成功的数量
            WorkBenchFormUtils.updateCheckFlowSuccessNum(successReverseRows, false,
                    CheckOutNumStatusEnum.SUCCESS_NUM, this.getModel());
            // All three reset sets are passed with false, so done, fail and warn counts each drop
            // by the number of rows reset from that status.
            WorkBenchFormUtils.updateCheckFlowSuccessNum(failReverseRows, false,
                    CheckOutNumStatusEnum.FAIL_NUM, this.getModel());
            WorkBenchFormUtils.updateCheckFlowSuccessNum(warnReverseRows, false,
                    CheckOutNumStatusEnum.WARN_NUM, this.getModel());
        }


        // Notices go out only when at least one row was reset, and only for the rows reset.
        if (!successRows.isEmpty()) {
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("任务状态已重置。",
                            "PersonWorkbenchFormPlugin_5",
                            "fi-fcc-formplugin", new Object[] {})));
            // The plan name is read once and reused in every notice.
            String planName = ((DynamicObject) this.getModel().getValue(CHECKOUTPLAN))
                    .getString("name");
            for (int selectRow : successRows) {
                DynamicObject taskRow = entity.get(selectRow);
                //结账任务基础资料
                DynamicObject task = (DynamicObject) taskNumberProp.getValueFast(taskRow);
                DynamicObject org = taskRow.getDynamicObject("eorg");
                // Title, tag and content are locale strings built per row, so each receiver can
                // get the text in their own language.
                LocaleString tagName = ResManager.getLocaleString("结账驾驶舱", "PersonWorkbenchFormPlugin_27", "fi-fcc-formplugin");
                LocaleString title = ResManager.getLocaleString("结账任务重置提醒", "PersonWorkbenchFormPlugin_28", "fi-fcc-formplugin");
                Map<String, String> contentValues = new HashMap<>();
                // For every language the template is filled by position: plan name, the row's org
                // name, task name and the current user's name.
                ResManager.getLocaleString("结账计划“%1$s”核算组织“%2$s”，您负责的结账任务“%3$s”的状态已被“%4$s”重置，请及时关注。", "PersonWorkbenchFormPlugin_29", "fi-fcc-formplugin")
                        .forEach((k, v) -> {
                            String content = String.format(v, planName, org.getString("name"),
                                    task.getString("name"), RequestContext.get().getUserName());
                            contentValues.put(k, content);
                        });
                ILocaleString localeContent = LocaleString.fromMap(contentValues);
                Set<Long> receivers = new HashSet<>(16);
                // Receivers are the row's plan executors, gathered in a Set so that repeats
                // collapse. The actual executor was cleared above and is not added.
                DynamicObjectCollection planExecutionTors = taskRow.getDynamicObjectCollection("planexecutiontor");
                for (DynamicObject planExecutionTor : planExecutionTors) {
                    DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                    if (user != null) {
                        receivers.add(user.getLong("id"));
                    }
                }
                // The message carries the person workbench form number together with the localized
                // title, content and tag.
                WorkBenchFormUtils.sendMessage(title, localeContent, tagName, "fcc_workbench_person", receivers);
            }
        }

    }

    /**
     * 发送结账任务完成待办
     *
     * @param selectRows 选中的行
     */
    private void checkSendMessage(int[] selectRows) {
        // Selected eids are collected whatever their type, and whether or not their mark
        // succeeded.
        List<Long> selectTaskIds = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            selectTaskIds.add((Long) this.getModel().getValue("eid", i));
        }
        // The map links each successor id (as a string) to its predecessor ids. This method walks
        // every successor in the map, rather than looking up the selected rows.
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        if (StringUtils.isEmpty(taskToPretasksStr)) {
            return;
        }
        Map<String, List<Long>> taskToPretasksMap = (Map<String, List<Long>>) SerializationUtils
                .fromJsonString(taskToPretasksStr, Map.class);
        for (Map.Entry<String, List<Long>> taskToPretasks : taskToPretasksMap.entrySet()) {
            Long taskId = Long.valueOf(taskToPretasks.getKey());
            List<Long> pretaskIds = taskToPretasks.getValue();
            for (Long selectId : selectTaskIds) {
                // A successor is handled once, at the first of its predecessors found among the
                // selected tasks. Its pretaskIds list is then non-empty, so trimming the last comma
                // is always valid.
                if (pretaskIds.contains(selectId)) {
                    List<String> pretaskStatus = new ArrayList<>(pretaskIds.size());
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("(");
                    for (Long id : pretaskIds) {
                        stringBuilder.append(id).append(",");
                    }
                    // Example: predecessors 11 and 12 give the list "(11,12)", appended straight
                    // after "in".
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
                    String sql = "SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid in"
                            + stringBuilder;
                    // Statuses are read from the table after the done update, so the rows just
                    // marked count as DONE.
                    try (DataSet statusData = DB.queryDataSet("PersonWorkbenchFormPlugin.getTaskStatus", DBRoute.of("fi"), sql);) {
                        for (Row data : statusData) {
                            pretaskStatus.add(data.getString(0));
                        }
                    }
                    //当前任务的所有前置任务全部完成的情况下，给执行人发待办。
                    if (pretaskStatus.stream().allMatch(TaskStatusEnum.DONE.getType()::equals)) {
                        //执行账号
                        Map<Long, List<Long>> userMap = new HashMap<>(16);
                        // Reached only when every predecessor status read back is DONE. The
                        // successor's plan executors are grouped by entry id, and the query limits
                        // them to that single entry.
                        String userSql = "SELECT fentryid,fbasedataid FROM t_fcc_planexecutionuserid WHERE fentryid = ?";
                        try (DataSet userData = DB.queryDataSet("PersonWorkbenchFormPlugin.getTaskMessage", DBRoute.of("fi"), userSql, new Object[]{taskId});) {
                            for (Row data : userData) {
                                Long entryId = data.getLong(0);
                                Long userId = data.getLong(1);
                                List<Long> userList = userMap.get(entryId);
                                if (userList == null) {
                                    userList = new ArrayList<>(16);
                                }
                                userList.add(userId);
                                userMap.put(entryId, userList);
                            }
                        }
                        String planName = ((DynamicObject) this.getModel()
                                .getValue(CHECKOUTPLAN)).getString("name");
                        // The successor row itself is read. A to-do goes out only if it is not yet
                        // DONE: first to its recorded executor, then to each plan executor, all
                        // with the same task and org.
                        String taskSql = "SELECT ftaskid,fexecutorid,feorgid,ftaskstatus,fentryid FROM t_fcc_checkflow_det_entry WHERE fentryid = ?";
                        try (DataSet taskData = DB.queryDataSet("PersonWorkbenchFormPlugin.getTaskMessage", DBRoute.of("fi"), taskSql, new Object[]{taskId});) {
                            for (Row data : taskData) {
                                Long ftaskid = data.getLong(0);
                                Long fexecutorid = data.getLong(1);
                                Long feorgid = data.getLong(2);
                                String ftaskstatus = data.getString(3);
                                if (!TaskStatusEnum.DONE.getType().equals(ftaskstatus)) {
                                    //发待办
                                    WorkBenchFormUtils.sendCompleteMessageWithBusiness(planName,
                                            ftaskid, fexecutorid, feorgid);
                                    Long entryId = data.getLong(4);
                                    // Plan executors are matched by the entry id returned with the
                                    // task row; a successor without any gets only the executor's
                                    // to-do.
                                    List<Long> planExecutionTors = userMap.get(entryId);
                                    if (planExecutionTors != null) {
                                        for (Long planExecutionTor : planExecutionTors) {
                                            WorkBenchFormUtils.sendCompleteMessageWithBusiness(planName, ftaskid, planExecutionTor, feorgid);
                                        }
                                    }
                                }

                            }
                        }
                    }
                    break;
                }
            }

        }

    }

    /**
     * 更新当前的任务集的任务状态
     *
     * @param successRows     更新成功的行
     * @param taskSetRowMap   任务id对应的行号
     * @param parentToChildMap 每一个任务集的子任务
     * @param entryCollection 结账任务明细分录
     */
    private void refreshTaskSetStatus(Set<Integer> successRows, Map<String, Integer> taskSetRowMap,
                                      Map<String, List<Long>> parentToChildMap, DynamicObjectCollection entryCollection) {
        // An empty set ends the recursion. Each call passes on the parent rows it updated, so the
        // walk climbs one level of task sets per call until no parent row changes.
        if (successRows.size() == 0) {
            return;
        }
        DynamicObjectType entryType = entryCollection.getDynamicObjectType();
        // epid holds the id of a row's parent task set. Siblings collapse into one entry of the
        // set, so each parent is recomputed once.
        DynamicProperty epidProp = entryType.getProperty("epid");
        Set<Long> taskSetIds = new HashSet<>(successRows.size());
        for (int row : successRows) {
            DynamicObject entry = entryCollection.get(row);
            taskSetIds.add((Long) epidProp.getValueFast(entry));
        }
        Set<Integer> successParentRows = new HashSet<>(successRows.size());
        List<Long> allChildIds = new ArrayList<>(taskSetIds.size());
        for (Long taskSetId : taskSetIds) {
            // parentToChild is keyed by the parent id as a string. Parents with no children listed
            // add nothing to the query.
            List<Long> childIds = parentToChildMap.get(taskSetId.toString());
            if (null != childIds && childIds.size() > 0) {
                allChildIds.addAll(childIds);
            }
        }

        Map<Long, List<String>> childStatus = new HashMap<>(taskSetIds.size());
        Map<Long, List<Date>> childStartDates = new HashMap<>(taskSetIds.size());
        Map<Long, List<Date>> childEndDates = new HashMap<>(taskSetIds.size());
        // All children of every affected parent are loaded from fcc_checkout_flow_detail in one
        // query, reading only the fields used below.
        QFilter qFilter = new QFilter("taskentry.id", "in", allChildIds);
        String formName = this.getModel().getDataEntityType().getName();
        DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                "taskentry.pid,taskentry.taskstatus,"
                        + "taskentry.truestarttime,taskentry.trueendtime,taskentry.executor,taskentry.planexecutiontor", new QFilter[]{qFilter});
        for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
            DynamicObjectCollection taskEntry = checkoutFlowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject task : taskEntry) {
                // On the person workbench a child counts only if the current user is its executor
                // or one of its plan executors, or if it is a row of this grid (a task set over the
                // user's tasks, which has no executor). A parent's derived status then reflects
                // only that user's tasks; on other forms every child counts.
                if (PERSON_WORKBENCH.equals(formName)) {
                    List<String> executors = new ArrayList<>(16);
                    DynamicObject executor = task.getDynamicObject("executor");
                    if (executor != null) {
                        executors.add(executor.getPkValue().toString());
                    }
                    DynamicObjectCollection planExecutionTors = task.getDynamicObjectCollection("planexecutiontor");
                    if (planExecutionTors.size() > 0) {
                        for (DynamicObject planExecutionTor : planExecutionTors) {
                            DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                            if (user != null) {
                                executors.add(user.getPkValue().toString());
                            }
                        }
                    }
                    // Ids are compared as strings because the primary keys were added in string
                    // form above.
                    long currentUserId = UserServiceHelper.getCurrentUserId();
                    if ((executors.isEmpty() || !executors.contains(String.valueOf(currentUserId)))
                            && !taskSetRowMap.containsKey(String.valueOf(task.getPkValue()))) {
                        continue;
                    }
                }
                String taskstatus = task.getString("taskstatus");
                Date childStartTime = task.getDate("truestarttime");
                Date childEndTime = task.getDate("trueendtime");
                Long pid = task.getLong("pid");
                // Statuses and dates are grouped by pid, the parent's id, which matches the
                // entries of taskSetIds.
                childStatus.computeIfAbsent(pid, k -> new ArrayList<>()).add(taskstatus);
                if (null != childStartTime) {
                    childStartDates.computeIfAbsent(pid, k -> new ArrayList<>()).add(childStartTime);
                }
                if (null != childEndTime) {
                    childEndDates.computeIfAbsent(pid, k -> new ArrayList<>()).add(childEndTime);
                }
            }
        }
        List<Object[]> params = new ArrayList<>(taskSetIds.size());
        DynamicProperty trueStartTimeProp = entryType.getProperty(TRUESTARTTIME);
        DynamicProperty trueEndTimeProp = entryType.getProperty(TRUEENDTIME);
        DynamicProperty taskStatusProp = entryType.getProperty(TASKSTATUS);
        DynamicProperty eidProp = entryType.getProperty("eid");
        for (Long taskSetId : taskSetIds) {
            List<String> stats = childStatus.getOrDefault(taskSetId, new ArrayList<>());
            // getTaskSetStatus folds the children's statuses into one parent status.
            String status = WorkBenchFormUtils.getTaskSetStatus(stats);

            // Only parents with a row in this grid, according to taskSetRowMap, are updated; the
            // map value is that row's index.
            if (taskSetRowMap.containsKey(taskSetId.toString())) {
                int parentRow = taskSetRowMap.get(taskSetId.toString());
                DynamicObject entry = entryCollection.get(parentRow);
                Long taskId = (Long) eidProp.getValueFast(entry);
                Date startTime = (Date) trueStartTimeProp.getValueFast(entry);
                Date endTime = null;
                taskStatusProp.setValueFast(entry, status);
                List<Date> sdates = childStartDates.getOrDefault(taskSetId, new ArrayList<>());
                // The earliest child start becomes the parent's start. With no child start, the
                // row's current start time is kept and written back.
                if (!sdates.isEmpty()) {
                    Collections.sort(sdates);
                    trueStartTimeProp.setValueFast(entry, sdates.get(0));
                    startTime = sdates.get(0);
                }
                List<Date> edates = childEndDates.getOrDefault(taskSetId, new ArrayList<>());
                // Example: two DONE children that ended on the 10th and the 12th give the parent
                // an end of the 12th, the last value after an ascending sort. If any child is not
                // DONE, the end is cleared.
                if (stats.stream().allMatch((element) -> element.equals(TaskStatusEnum.DONE.getType())) && !edates.isEmpty()) {
                    Collections.sort(edates);
                    trueEndTimeProp.setValueFast(entry, edates.get(edates.size() - 1));
                    endTime = edates.get(edates.size() - 1);
                } else {
                    trueEndTimeProp.setValueFast(entry, null);
                }
                // The parameter order matches the placeholders of the update below: status, start,
                // end, id.
                params.add(new Object[]{status, startTime, endTime, taskId});
                successParentRows.add(parentRow);
            }
        }
        String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?, ftrueendtime = ? WHERE fentryid=?;";
        if (params.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), sql, params);
        }
        // Recurses with the parent rows just updated, so that their own parents are recomputed in
        // turn.
        refreshTaskSetStatus(successParentRows, taskSetRowMap, parentToChildMap, entryCollection);
    }

    /**
     * 刷新以成功行为前置任务的任务的前置任务状态
     *
     * @param successRows 更新成功的行
     * @param taskSetRowMap 任务id对应的行号
     * @param taskToPretasksMap 当前任务依赖的前置任务
     */
    private void refreshPreTaskStatus(Set<Integer> successRows, Map<String, Integer> taskSetRowMap,
                                      Map<String, List<Long>> taskToPretasksMap) {
        // With no changed rows, no successor needs a new predecessor status.
        if (successRows.size() == 0) {
            return;
        }
        for (int row : successRows) {
            // Each successful row's eid is searched for in every predecessor list, so the work
            // grows with rows times map size.
            Long pretaskId = (Long) this.getModel().getValue("eid", row);
            for (Map.Entry<String, List<Long>> entry : taskToPretasksMap.entrySet()) {
                List<Long> pretasks = entry.getValue();
                if (pretasks.contains(pretaskId)) {
                    String taskId = entry.getKey();
                    // Successors missing from taskSetRowMap have no row in this grid and are left
                    // alone.
                    if (null != taskSetRowMap.get(taskId)) {
                        int taskRow = taskSetRowMap.get(taskId);
                        // The live statuses of all of the successor's predecessors are folded with
                        // the same rule used for task sets, then shown in its pretaskstatus cell.
                        List<String> preTaskStatus = WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks));
                        String parentPreTaskStatus = WorkBenchFormUtils.getTaskSetStatus(preTaskStatus);
                        IFormView view = this.getView();
                        // The new value is only set in the model and redrawn for that one cell;
                        // nothing is written to the database here.
                        view.getModel().setValue(PRETASKSTATUS, parentPreTaskStatus, taskRow);
                        view.updateView(PRETASKSTATUS, taskRow);
                    }
                }
            }
        }
    }

    /**
     * 执行状态标注前校验结账计划是否存在且已发布。
     */
    private Boolean checkPlanStatus() {
        IDataModel model = this.getModel();
        DynamicObject checkoutPlan = (DynamicObject) this.getModel().getValue(CHECKOUTPLAN);
        // The period label used in the tips depends on the check method: month_check formats the
        // month field as yyyy-MM.
        String checkMethod = (String) model.getValue("checkmethod");
        String message = null;
        if ("month_check".equals(checkMethod)) {
            Date month = (Date) model.getValue("month");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            message = sdf.format(month);
        } else {
            Date date = (Date) model.getValue("date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            message = sdf.format(date);
        }
        // Without a plan on the form no status can be marked, so the caller stops.
        if (null == checkoutPlan) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划。",
                            "PersonWorkbenchFormPlugin_19",
                            "fi-fcc-formplugin", new Object[]{}), message));
            return false;
        }
        String planStatus = checkoutPlan.getString("planstatus");
        // Only plans whose planstatus is "B" or "E" pass; any other value, including null, shows
        // the tip and returns false.
        if (!"B".equals(planStatus) && !"E".equals(planStatus)) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划。",
                            "PersonWorkbenchFormPlugin_9",
                            "fi-fcc-formplugin", new Object[]{}), message));
            return false;
        }
        return true;
    }

    /**
     * 操作提示
     * @param message 校验不通过的任务明细
     * @param messageHeader 标注成功的数量提示
     */
    private void showCustomConfirm(StringBuilder message, String messageHeader) {
        // The header is the main text and the detail may be null, in which case only the header
        // shows.
        String detail = null;
        if (message != null) {
            detail = message.toString();
        }
        MessageBoxOptions options = MessageBoxOptions.OK;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Only the button at index 2 gets a custom label; the dialog uses the plain OK option with
        // the default confirm type.
        btnNameMaps.put(2, ResManager.loadKDString("我知道了", "CheckoutPlanFormPlugin_3", "fi-fcc-formplugin"));
        this.getView().showConfirm(messageHeader, detail, options, confirmTypes, null, btnNameMaps, null);

    }

    /**
     * 生成指定个数的SQL占位符，以逗号分隔
     */
    private String appendPlaceholder(int size) {
        // Example: size 3 gives "?,?,?". A comma follows every mark but the last, and size 0 gives
        // an empty string; the only caller passes a positive size.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append("?");
            if (i < size - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
