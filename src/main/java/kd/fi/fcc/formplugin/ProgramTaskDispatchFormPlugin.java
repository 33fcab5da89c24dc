/*
 * Runs program-type checkout tasks from the entry grid of a close workbench form and writes their
 * results back into the grid. When the user clicks the execute toolbar item, beforeItemClick first
 * requires a released plan and a valid selection. itemClick then checks each selected row's
 * predecessor tasks, asks for confirmation when several rows are selected, and turns each eligible
 * row into a parameter map. dispatch sends those maps to a realtime background job, and the job's
 * progress form calls closedCallBack when it closes. On completion, refreshStatusRows applies the
 * result JSON to row status, times and executor, updates the success, fail and warn counters, and
 * then updates parent task sets, predecessor-status cells and completion messages. The page-cache
 * entries taskSetRow, parentToChild and taskToPretasks are shared state: this class reads them,
 * but it never fills them.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.business.task.ProgramTask;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.view.model.ProgramReturnResultData;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 程序任务执行表单插件
 */

public class ProgramTaskDispatchFormPlugin extends AbstractFormPlugin {

    /**
     * Logger for the dispatch and callback paths; errors are written only when error level is
     * enabled.
     */
    private final static Log log = LogFactory.getLog(ProgramTask.class);
    /**
     * Toolbar item key for the execute button; both beforeItemClick and itemClick react only to
     * this key.
     */
    private final static String BTNPROGRAM = "execute";
    /**
     * Key of the tree entry grid whose selected row indices serve as map keys throughout this
     * class.
     */
    private final static String ENTRYENTITY = "treeentryentity";
    /**
     * Grid column for task type, read per row index through the model in checkPreTaskStatus.
     */
    private final static String TASK_TYPE = "tasktype";
    private final static String TASKSTATUS = "taskstatus";
    /**
     * Nested path to the task type on the row entity, read in getSelectRows; it differs from the
     * model column key above.
     */
    private final static String TASKTYPE = "tasknumber.tasktype";
    /**
     * Aggregated status of a row's predecessors; refreshPreTaskStatus writes it and
     * checkPreTaskStatus reads it.
     */
    private final static String PRETASKSTATUS = "pretaskstatus";
    private final static String TRUESTARTTIME = "truestarttime";
    private final static String TRUEENDTIME = "trueendtime";
    private final static String CHECKOUTPLAN = "checkoutplan";
    /**
     * Callback id that links the multi-row confirm box in itemClick to the Yes branch in
     * confirmCallBack.
     */
    private static final String CALL_BACK_SAVE = "saveTaskCallBack";
    /**
     * Entity that holds one record per task row, listing the entry ids of its predecessor tasks
     * under entryentity.othertaskid.
     */
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";
    /**
     * Form id of the personal workbench; there, parent-status recalculation counts only the
     * current user's child tasks.
     */
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";

    /**
     * Registers the toolbar so that beforeItemClick (validation) and then itemClick (execution)
     * receive the execute click.
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration must run before the toolbar listener is added.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }


    /**
     * Runs only when beforeItemClick did not cancel. With more than one selected row, any
     * predecessor messages are shown together with a count and execution waits for the Yes answer
     * in confirmCallBack. With a single row, any predecessor message blocks execution outright.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (StringUtils.equalsIgnoreCase(BTNPROGRAM, evt.getItemKey())) {
            //查询子流程的前置任务，需判断上前置任务是否已完成
            Map<Integer, String> msgMap = checkPreTaskStatus();
            //过滤选中行任务类型为程序任务的,并且任务状态不为已完成的数据)
            Map<Integer, DynamicObject> selectRows = getSelectRows(true, true);
            // Raw count of selected grid rows, including non-program and finished rows. It can
            // therefore be larger than selectRows.size(). Example: 5 selected rows, of which 2 are
            // finished program tasks and 1 is blocked by a predecessor, leaves 2 rows to run, and
            // the prompt reads "5 selected, 2 will run".
            int selectRowLength = selectRowLength();
            StringBuilder message=new StringBuilder();
            if (selectRowLength>1){
                // Predecessor messages go before the confirmation text. The rows they name are
                // already missing from selectRows, because getSelectRows(true, true) removed them.
                if (null!=msgMap && msgMap.size()>0){
                    for (Map.Entry<Integer, String> row:msgMap.entrySet()) {
                        message.append(row.getValue());
                    }
                }
                String info = String.format(ResManager.loadKDString("只有不是“已完成”状态的程序任务才能执行。选中的%1$s条任务将执行%2$s条，确定要执行吗？",
                        "ProgramTaskDispatchFormPlugin_9", "fi-fcc-formplugin", new Object[0]), selectRowLength,selectRows.size());
                message.append(info);
                // The answer arrives in confirmCallBack, which rebuilds the selection instead of
                // reusing this map.
                this.getView().showConfirm(message.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_SAVE));
            }else {
                // Single-row path: a row blocked by a predecessor only produces a tip and nothing
                // is dispatched.
                if (null!=msgMap && msgMap.size()>0){
                    for (Map.Entry<Integer, String> row:msgMap.entrySet()) {
                        message.append(row.getValue());
                    }
                    this.getView().showTipNotification(message.toString());
                    return;
                }
                doProgramTaskBusiness(selectRows);
            }
        }
    }

    /**
     * Returns the length of the grid's selected-index array without looking at row content.
     */
    private int selectRowLength() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        return selectRows.length;
    }

    /**
     * Returns a map from grid row index to a blocking message, for selected program-type rows
     * whose predecessors are unfinished. It works in four steps: collect the selected program
     * rows, snapshot every grid row's status by entry id, load predecessor records for the
     * involved flows, then test each selected row. An empty map means nothing is blocked.
     */
    private Map<Integer, String> checkPreTaskStatus() {
        Map<Integer, String> msgMap = new HashMap<>(1);

        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        //选择行
        int[] selectRows = entryGrid.getSelectRows();
        //选中行的明细ID
        List<Long> taskIdList = new ArrayList<>(1);
        Set<Long> flowIdSet = new HashSet<>(1);
        //用于存放查询当前执行分录的前置任务
        Map<Long, List<Long>> preTaskMap = new HashMap<>(1);
        //用于存放所有分录行的任务状态
        Map<Long, String> taskStatusMap = new HashMap<>(1);
        //用于存放任务类型为程序任务的选中行
        List<Integer> taskIndexList = new ArrayList<>(1);

        // Only rows whose task type is "2" are considered, the value the class elsewhere treats as
        // a program task.
        for (int selectRow : selectRows) {
            //获取当前选中行的任务类型
            String taskType = (String) this.getModel().getValue(TASK_TYPE, selectRow);
            if (StringUtils.equals(TaskTypeEnum.PROGRAM_TASK.getType(), taskType)) {
                taskIndexList.add(selectRow);
            }
        }
        // Copies the filtered indices into an array so that later loops visit only program rows.
        int[] programRows = new int[taskIndexList.size()];
        for (int i = 0; i < taskIndexList.size(); i++) {
            programRows[i] = taskIndexList.get(i);
        }

        //查询所有分录的任务状态收集起来放到map里
        DynamicObjectCollection allTasks = this.getModel().getEntryEntity(ENTRYENTITY);
        // Statuses of all grid rows, not just the selected ones, so that a predecessor can be
        // looked up even when it is not selected.
        for (DynamicObject task : allTasks) {
            Long id = task.getLong("eid");
            String taskStatus = task.getString(TASKSTATUS);
            taskStatusMap.put(id, taskStatus);
        }
        // Collects flow ids for the query filter and entry ids for matching predecessor records to
        // selected tasks.
        for (int selectRow : programRows) {
            //若任务类型为程序任务，则循环把结账流程ID，分录ID放到集合中
            Long checkoutFlowId = (Long) this.getModel().getValue("checkoutflowid", selectRow);
            flowIdSet.add(checkoutFlowId);
            Long taskEnId = (Long) this.getModel().getValue("eid", selectRow);
            taskIdList.add(taskEnId);
        }

        // Loads predecessor records for every involved flow. Only records whose taskrowid is a
        // selected task are kept, and each maps to its list of predecessor entry ids.
        QFilter qFilter = new QFilter("flowid", "in", flowIdSet);
        DynamicObject[] preTasks = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS,
                "taskrowid, entryentity, entryentity.othertaskid", new QFilter[]{qFilter});
        if (null!=preTasks && preTasks.length >0 ){
            for (DynamicObject preTaskObj:preTasks) {
                //任务分录ID
                Long taskRowId = preTaskObj.getLong("taskrowid");
                if (taskIdList.contains(taskRowId)){
                    //获取前置任务任务分录数据集合
                    DynamicObjectCollection preTaskCollection = preTaskObj.getDynamicObjectCollection("entryentity");
                    List<Long> preTaskList = new ArrayList<>(1);
                    for (DynamicObject preTask:preTaskCollection) {
                        Long preTaskId = preTask.getLong("othertaskid");
                        preTaskList.add(preTaskId);
                    }
                    preTaskMap.put(taskRowId,preTaskList);
                }
            }
        }


        // A row is blocked only if its own pretaskstatus is set and not DONE, it has predecessors,
        // and at least one predecessor is neither DONE in the grid nor selected too. Selecting a
        // task together with its unfinished predecessor therefore lets both pass. Example:
        // selected index 3 has predecessor A, which is unfinished and not selected, so the message
        // reports row 4 (index plus 1).
        if (null!=preTaskMap && preTaskMap.size()>0){
            for (int selectRow : programRows) {
                String preTaskStatus = (String) this.getModel().getValue(PRETASKSTATUS, selectRow);
                DynamicObject task = (DynamicObject) this.getModel().getValue("tasknumber", selectRow);
                Long taskEnId = (Long) this.getModel().getValue("eid", selectRow);
                String taskType = (String) this.getModel().getValue("tasktype", selectRow);
                if (null!=task && StringUtils.equals(TaskTypeEnum.PROGRAM_TASK.getType(),taskType)){
                    String taskName = task.getString("name");
                    List<Long> preTaskEnIds = preTaskMap.get(taskEnId);
                    if(null != preTaskStatus && !StringUtils.equals(TaskStatusEnum.DONE.getType(), preTaskStatus) && null!=preTaskEnIds && preTaskEnIds.size()>0){
                        for (Long preTaskEnId: preTaskEnIds) {
                            String preStatus = taskStatusMap.get(preTaskEnId);
                            if (!StringUtils.equals(TaskStatusEnum.DONE.getType(), preStatus) && !taskIdList.contains(preTaskEnId)){
                                String message = String.format(ResManager.loadKDString("第%1$s行：结账任务“%2$s”的前置任务未完成，不允许执行。\n",
                                        "ProgramTaskDispatchFormPlugin_10", "fi-fcc-formplugin", new Object[0]), selectRow + 1,taskName);
                                // Several unfinished predecessors put the same text under the same
                                // key, so each row gets at most one message.
                                msgMap.put(selectRow,message);
                            }
                        }
                    }
                }
            }
        }

        return msgMap;
    }

    /**
     * Works out the period range from the check method, builds one map per eligible row and hands
     * the list to dispatch. For day_check, start and end are both the chosen date and the period
     * is that date's year-month. For month_check, the range runs from the first to the last day of
     * the month; a 30-day month gives day 01 through day 30. For any other method, all three
     * strings stay empty.
     */
    private void doProgramTaskBusiness(Map<Integer, DynamicObject> selectRows) {

        String checkMethod = (String) this.getModel().getValue("checkmethod");
        Date month = (Date) this.getView().getModel().getValue("month");
        Date date = (Date) this.getView().getModel().getValue("date");
        String startDate = "";
        String endDate = "";
        String periodName = "";
        if (checkMethod.equals("day_check")) {
            startDate = DateUtils.formatString(date, "yyyy-MM-dd");
            endDate = startDate;
            periodName = DateUtils.formatString(date, "yyyy-MM");
        } else if (checkMethod.equals("month_check")) {
            // The month value is converted with the system default zone, so the first and last day
            // follow the server's calendar.
            LocalDate monthLocal = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate firstDay = monthLocal.withDayOfMonth(1);
            // lengthOfMonth handles 28-, 29-, 30- and 31-day months, so the end date is always the
            // true last day.
            LocalDate lastDay = monthLocal.withDayOfMonth(monthLocal.lengthOfMonth());
            startDate = firstDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            endDate = lastDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            periodName = DateUtils.formatString(month, "yyyy-MM");
        }
        // Effectively final copies so that the lambda below can capture the computed strings.
        String finalStartDate = startDate;
        String finalPeriodName = periodName;
        String finalEndDate = endDate;
        // rowNum carries the grid row index into the job. refreshStatusRows later treats the
        // returned success, failed and warn lists as grid row indices, so this key is how results
        // find their rows.
        List<Map<String, Object>> taskParams = selectRows.entrySet().stream().map(r -> {
            Map<String, Object> map = new HashMap<>(16);
            DynamicObject value = r.getValue();
            map.put("entryId", value.get("eid"));
            map.put("taskId", value.getDynamicObject("tasknumber").get("id"));
            map.put("rowNum", r.getKey());
            map.put("eorg", value.getDynamicObject("eorg").getString("number"));
            map.put("ebizorg", value.getDynamicObject("ebizorg").getString("number"));
            // kdbizid is the number of the business app linked to the task's business system. It
            // falls back to the business system's own number when no app is linked. bizid always
            // holds the business system number.
            String bizNumber = value.getDynamicObject("tasknumber.bizsystem").getString("number");
            DynamicObject bizSystem = BusinessDataServiceHelper.loadSingleFromCache("fcc_bizsystem",
                    "bizapp,bizapp.number", new QFilter[]{new QFilter("number", "=", bizNumber)});
            DynamicObject bizApp = bizSystem.getDynamicObject("bizapp");
            if (null == bizApp) {
                map.put("kdbizid", bizNumber);
            } else {
                map.put("kdbizid", bizApp.getString("number"));
            }
            map.put("bizid", bizNumber);
            // The book type is passed as its id in string form, or null when the row has none.
            map.put("bizbooktype", value.get("bizbooktype") != null ? String.valueOf(value.getDynamicObject("bizbooktype").getLong("id")) : null);

            // group is added only when the task has one, so the job may find no group key at all.
            if (value.getDynamicObject("tasknumber.group") != null) {
                map.put("group", value.getDynamicObject("tasknumber.group").getString("number"));
            }

            map.put("checkoutflowid", value.getLong("checkoutflowid"));
            map.put("truestarttime", value.get("truestarttime"));
            map.put("ebizorgid", value.getDynamicObject("ebizorg").getLong("id"));
            map.put("eorgid", value.getDynamicObject("eorg").getLong("id"));
            map.put("type", value.getString("type"));
            map.put("startdate", finalStartDate);
            map.put("enddate", finalEndDate);
            map.put("periodname", finalPeriodName);
            return map;
        }).collect(Collectors.toList());
        dispatch(taskParams);
    }

    /**
     * Gatekeeper for execute. The plan check comes first. Then the unfiltered selection is
     * validated. Cancelling the event stops itemClick from running.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        if (BTNPROGRAM.equals(itemKey)) {
            if (!checkPlanStatus()) {
                evt.setCancel(true);
                return;
            }
            //获取所有选中行
            Map<Integer, DynamicObject> selectRows = getSelectRows(false, false);
            if (isSelectRowsInvalid(view, selectRows)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns selected entry rows keyed by grid index. With isFilter, only rows of type "2" that
     * are not DONE are kept. With isFilterPreTask, rows flagged by checkPreTaskStatus are
     * removed, which runs that check again. A null or empty selection gives an empty map.
     */
    private Map<Integer, DynamicObject> getSelectRows(Boolean isFilter, Boolean isFilterPreTask) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        //选择rows
        int[] selectRows = entryGrid.getSelectRows();

        Map<Integer, DynamicObject> dynamicObjects = new HashMap<>(10);
        IDataModel model = this.getModel();
        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = model.getEntryRowEntity(ENTRYENTITY, selectRow);
                if (isFilter) {
                    String taskType = entryRowEntity.getString(TASKTYPE);
                    String taskStatus = entryRowEntity.getString(TASKSTATUS);
                    // A null task status on a program row would fail here, so rows are expected to
                    // carry a status.
                    if (TaskTypeEnum.PROGRAM_TASK.getType().equals(taskType) && !taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                        dynamicObjects.put(selectRow, entryRowEntity);
                    }
                } else {
                    dynamicObjects.put(selectRow, entryRowEntity);
                }
            }
        }
        if (isFilterPreTask) {
            Map<Integer, String> msgMap = checkPreTaskStatus();
            if (null != msgMap && msgMap.size() > 0) {
                for (Integer row : msgMap.keySet()) {
                    dynamicObjects.remove(row);
                }
            }
        }
        return dynamicObjects;
    }

    /**
     * Examines only a selection of zero or exactly one row; any larger selection returns false and
     * is filtered later in itemClick. An empty selection shows a tip. A single row must be type 2,
     * and its status is re-read from the database by entry id. That catches a task finished or
     * started elsewhere since the grid loaded; DONE or DOING then blocks.
     */
    private boolean isSelectRowsInvalid(IFormView view, Map<Integer, DynamicObject> dynamicObjects) {
        int size = dynamicObjects.size();
        if (size == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ProgramTaskDispatchFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
            return true;
        } else if (size == 1) {
            DynamicObject dynamicObject = dynamicObjects.values().stream().findFirst().get();
            DynamicObject tasknumber = dynamicObject.getDynamicObject("tasknumber");
            Integer taskType = tasknumber.getInt("tasktype");
            if (taskType != 2) {
                view.showTipNotification(ResManager.loadKDString("程序任务才能执行。",
                        "ProgramTaskDispatchFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
                return true;
            } else {
                String taskStatus = dynamicObject.getString(TASKSTATUS);
                Long taskId = dynamicObject.getLong("eid");

                StringBuilder querySQL=new StringBuilder("select ftaskstatus from t_fcc_checkflow_det_entry where fentryid =");
                querySQL.append(taskId);
                try (DataSet dataSet=DB.queryDataSet("ProgramTaskDispatchFormPlugin.isSelectRowsInvalid",DBRoute.of("fi"),querySQL.toString())) {

                    // Keeps the last returned status; if the query finds no row, the grid's status
                    // stays in use.
                    while (dataSet.hasNext()){
                        Row next=dataSet.next();
                        taskStatus=next.getString(0);
                    }
                }

                if (taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                    view.showTipNotification(ResManager.loadKDString("已完成的程序任务不执行，如需再次执行，请先重置任务状态。",
                            "ProgramTaskDispatchFormPlugin_2", "fi-fcc-formplugin", new Object[0]));
                    return true;
                }else if (taskStatus.equals(TaskStatusEnum.DOING.getType())) {
                    view.showTipNotification(ResManager.loadKDString("进行中的程序任务不执行，如需再次执行，请先重置任务状态",
                            "ProgramTaskDispatchFormPlugin_11", "fi-fcc-formplugin", new Object[0]));
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 确认框回调事件
     *
     * @param evt 消息弹框返回的结果
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (CALL_BACK_SAVE.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            Map<Integer, DynamicObject> selectRows = getSelectRows(true, true);
            doProgramTaskBusiness(selectRows);
        }
    }

    /**
     * Builds a realtime background job in the fcc app that runs ProgramTask under the current user
     * and language. A fresh random id is used per run. The row maps go in under dynamicObjects.
     * The job is shown in a progress form that can be sent to the background or stopped; closing
     * it returns to closedCallBack through the taskcloseback action id.
     */
    private void dispatch(List<Map<String, Object>> dynamicObjects) {
        //请求体--公共参数
        log.info("ProgramTaskDispatchFormPlugin.dispatch...构建任务目标...开始");
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fcc");
        jobInfo.setJobType(JobType.REALTIME);
        String name = ResManager.loadKDString("执行程序任务进度",
                "ProgramTaskDispatchFormPlugin_7",
                "fi-fcc-formplugin", new Object[0]);
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        jobInfo.setTaskClassname("kd.fi.fcc.business.task.ProgramTask");
        jobInfo.setRunByLang(Lang.get());

        Map<String, Object> params = new HashMap<>();
        params.put("time", 80);
        params.put("dynamicObjects", dynamicObjects);
        jobInfo.setParams(params);


        // This action id must match the one checked in closedCallBack, or results are never
        // written back to the grid.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);

        String caption = ResManager.loadKDString("执行程序任务",
                "ProgramTaskDispatchFormPlugin_8",
                "fi-fcc-formplugin", new Object[0]);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.fi.fcc.business.task.ProgramTaskClick");
        log.info("ProgramTaskDispatchFormPlugin.dispatch...构建任务目标...完成");
        JobForm.dispatch(jobFormInfo, this.getView());
    }


    /**
     * Handles only the progress form's close. IOException from result handling is logged with its
     * stack trace and not rethrown, so the form stays usable.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //任务回调
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            try {
                taskCallBack(closedCallBackEvent.getReturnData());
            } catch (IOException e) {
                logError("ProgramTaskDispatchFormPlugin closedCallBack occur exception:" + ExceptionUtils.getStackTrace(e));
            }
        }
    }

    private void logError(String errorLog) {
        if (log.isErrorEnabled()) {
            log.error(errorLog);
        }
    }

    /**
     * Expects a map whose taskinfo entry is a serialized TaskInfo. Null data, other types, a
     * missing key or a blank string all leave the grid unchanged. Results are applied only when
     * the task has ended; closing the progress form while the job still runs changes nothing.
     */
    private void taskCallBack(Object returnData) throws IOException {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();

                        // The job's data string is the result JSON, and the summary or error text
                        // it produces is shown to the user.
                        this.getView().showMessage(refreshStatusRows(data));
                    }

                }
            }
        }
    }

    /**
     * 刷新状态
     * 刷新开始时间、完成时间
     *
     * @param data 后台任务返回的执行结果
     * @return 执行结果描述或错误信息
     */
    private String refreshStatusRows(String data) throws IOException {

        // Parses the job result. If it carries an error message, that text is returned and no grid
        // row is touched.
        ProgramReturnResultData resultData = JSON.parseObject(data, ProgramReturnResultData.class);
        if (StringUtils.isNotEmpty(resultData.getErrorMessage())) {
            return resultData.getErrorMessage();
        }

        //获取成功行
        List<Integer> successRows = resultData.getSuccessRows();
        // Row index lists for each outcome. The rows come from the rowNum values sent in dispatch
        // and are used directly as grid indices.
        List<Integer> failedRows = resultData.getFailedRows();
        List<Integer> warnRows = resultData.getWarnRows();
        // Start and end times per row index. Every row in the three lists is expected to have an
        // entry here.
        Map<Integer, Map<String, Object>> dateMap = resultData.getDateMap();

        //将状态为执行失败变成执行成功
        Set<Integer> failedToSuccessRows = new HashSet<>(failedRows.size());
        //将状态为提示变成执行成功
        Set<Integer> warnToSuccessRows = new HashSet<>(failedRows.size());
        // Entry ids of successful rows, gathered so their executors can be fetched in one query.
        List<Long> taskIds = new ArrayList<>(16);

        for (Integer successRow : resultData.getSuccessRows()) {
            taskIds.add((Long) this.getModel().getValue("eid", successRow));
        }
        Map<Long, Long> executorMap = new HashMap<>(16);
        // Builds one placeholder per id and passes the ids as parameters. For 3 ids the clause
        // becomes "in (?,?,?)".
        if (taskIds.size() > 0) {
            StringBuilder querySQL = new StringBuilder("select fentryid,fexecutorid from t_fcc_checkflow_det_entry where fentryid in (")
                    .append(appendPlaceholder(taskIds.size())).append(")");
            try (DataSet dataSet = DB.queryDataSet("ProgramTaskDispatchFormPlugin.refreshStatusRows", DBRoute.of("fi"),
                    querySQL.toString(), taskIds.toArray())) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    long taskId = next.getLong(0);
                    long executor = next.getLong(1);
                    executorMap.put(taskId, executor);
                }
            }
        }

        // For each successful row: set the executor from the database when one was found, record
        // whether the row was FAILED or WARN before, mark it DONE, fill the start time only if
        // empty, and always overwrite the end time.
        for (Integer successRow : resultData.getSuccessRows()) {
            Long taskId = (Long) this.getModel().getValue("eid", successRow);
            Long executor = executorMap.get(taskId);
            if (executor != null) {
                this.getModel().setValue("executor", executor, successRow);
            }

            // The previous status must be read before it is overwritten to DONE below; otherwise
            // rows leaving FAILED or WARN could not be told apart.
            if (TaskStatusEnum.FAILED.getType().equals(this.getModel().getValue(TASKSTATUS, successRow))) {
                failedToSuccessRows.add(successRow);
            }
            if (TaskStatusEnum.WARN.getType().equals(this.getModel().getValue(TASKSTATUS, successRow))) {
                warnToSuccessRows.add(successRow);
            }

            this.getModel().setValue(TASKSTATUS, TaskStatusEnum.DONE.getType(), successRow);
            Date startTime = (Date) this.getModel().getValue(TRUESTARTTIME, successRow);
            Map<String, Object> startAndEndTime = dateMap.get(successRow);
            if (startAndEndTime.containsKey("startTime") && null == startTime) {
                this.getModel().setValue(TRUESTARTTIME, startAndEndTime.get("startTime"), successRow);
            }
            if (startAndEndTime.containsKey("endTime")) {
                this.getModel().setValue(TRUEENDTIME, startAndEndTime.get("endTime"), successRow);
            }
        }

        // 更新结账流程明细 - 成功数量
        WorkBenchFormUtils.updateCheckFlowSuccessNum(new HashSet<>(successRows), true, CheckOutNumStatusEnum.SUCCESS_NUM, this.getModel());
        // The success counter call receives all successful rows with true. These two calls
        // receive, with false, the rows that left FAILED or WARN, so each flow's counters follow
        // the state changes.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(failedToSuccessRows, false, CheckOutNumStatusEnum.FAIL_NUM, this.getModel());
        WorkBenchFormUtils.updateCheckFlowSuccessNum(warnToSuccessRows, false, CheckOutNumStatusEnum.WARN_NUM, this.getModel());

        //将状态为执行成功变成执行失败
        Set<Integer> failedExecuteRows = new HashSet<>(failedRows.size());
        // Rows whose status is not already FAILED are counted as new failures; of those, rows that
        // were WARN are also recorded as leaving WARN.
        Set<Integer> warnToFailExecuteRows = new HashSet<>(failedRows.size());
        // Failed rows keep any existing start time and get no end time.
        for (Integer failedRow : resultData.getFailedRows()) {
            if (!TaskStatusEnum.FAILED.getType().equals(this.getModel().getValue(TASKSTATUS, failedRow))) {
                // 记录提示变成失败
                if (TaskStatusEnum.WARN.getType().equals(this.getModel().getValue(TASKSTATUS, failedRow))) {
                    warnToFailExecuteRows.add(failedRow);
                }
                failedExecuteRows.add(failedRow);
            }
            this.getModel().setValue(TASKSTATUS, TaskStatusEnum.FAILED.getType(), failedRow);

            Date startTime = (Date) this.getModel().getValue(TRUESTARTTIME, failedRow);
            Map<String, Object> startAndEndTime = dateMap.get(failedRow);
            if (startAndEndTime.containsKey("startTime") && null == startTime) {
                this.getModel().setValue(TRUESTARTTIME, startAndEndTime.get("startTime"), failedRow);
            }
        }
        // 更新结账流程明细 - 失败数量
        WorkBenchFormUtils.updateCheckFlowSuccessNum(failedExecuteRows, true, CheckOutNumStatusEnum.FAIL_NUM, this.getModel());
        // Mirrors the success step: new failures pass true to the fail counter, and rows leaving
        // WARN pass false to the warn counter.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(warnToFailExecuteRows, false, CheckOutNumStatusEnum.WARN_NUM, this.getModel());

        //将状态为执行成功、失败变成提示
        Set<Integer> warnExecuteRows = new HashSet<>(failedRows.size());
        // Warn handling mirrors failure: rows not already WARN count as new warnings, and those
        // that were FAILED are recorded as leaving FAILED.
        Set<Integer> failToWarnExecuteRows = new HashSet<>(failedRows.size());
        // Warned rows likewise take a start time only when empty and never an end time.
        for (Integer warnRow : resultData.getWarnRows()) {
            if (!TaskStatusEnum.WARN.getType().equals(this.getModel().getValue(TASKSTATUS, warnRow))) {
                // 记录失败变成提示
                if (TaskStatusEnum.FAILED.getType().equals(this.getModel().getValue(TASKSTATUS, warnRow))) {
                    failToWarnExecuteRows.add(warnRow);
                }
                warnExecuteRows.add(warnRow);
            }
            this.getModel().setValue(TASKSTATUS, TaskStatusEnum.WARN.getType(), warnRow);

            Date startTime = (Date) this.getModel().getValue(TRUESTARTTIME, warnRow);
            Map<String, Object> startAndEndTime = dateMap.get(warnRow);
            if (startAndEndTime.containsKey("startTime") && null == startTime) {
                this.getModel().setValue(TRUESTARTTIME, startAndEndTime.get("startTime"), warnRow);
            }
        }
        // 更新结账流程明细 -提示数量
        WorkBenchFormUtils.updateCheckFlowSuccessNum(warnExecuteRows, true, CheckOutNumStatusEnum.WARN_NUM, this.getModel());
        // New warnings pass true to the warn counter; rows that were FAILED pass false to the fail
        // counter.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(failToWarnExecuteRows, false, CheckOutNumStatusEnum.FAIL_NUM, this.getModel());

        // The union of all processed rows drives the cascades. Parent statuses are refreshed
        // first, then predecessor-status cells, then completion messages.
        Set<Integer> totalRows = Stream.concat(Stream.concat(successRows.stream(), failedRows.stream()), warnRows.stream())
                .collect(Collectors.toSet());
        // 更新任务集合的状态
        refreshTaskParentStatus(totalRows);
        // 更新前置任务分录的状态
        refreshPreTaskStatus(totalRows);
        //前置任务全部完成时发送消息
        checkSendMessage(totalRows);

        // The summary counts come straight from the three result lists. Example: 3 successes, 1
        // failure and 0 warnings give a message with 3, 1 and 0.
        String desc = String.format(ResManager.loadKDString("任务执行成功%1$s个，失败%2$s个，提示%3$s个。",
                "ProgramTaskDispatchFormPlugin_12", "fi-fcc-formplugin", new Object[0]), successRows.size(), failedRows.size(), warnRows.size());
        // Redraws the grid so that the values set above appear, then refreshes the related
        // business data on the view.
        this.getView().updateView(ENTRYENTITY);
        WorkBenchFormUtils.refreshBizData(this.getView());
        return desc;
    }

    /**
     * Recomputes the status and times of the parent task sets of the given rows, then recurses on
     * those parents' rows to move up the tree. The recursion stops on an empty set or when the
     * cache has no parent mapping. For each parent, children are looked up by id through the
     * cache. Its status comes from getTaskSetStatus over the children's statuses, and the start
     * time is the earliest child start if the parent has none. The end time is the latest child
     * end only when every child is DONE; otherwise it is cleared.
     */
    private void refreshTaskParentStatus(Set<Integer> totalRows) {
        if (totalRows.size() == 0) {
            return;
        }
        Set<Long> taskSetIds = new HashSet<>(totalRows.size());
        for (int row : totalRows) {
            // epid is the row's parent entry id; its string form is the key into the cache maps.
            taskSetIds.add((Long) this.getModel().getValue("epid", row));
        }
        String taskSetRowStr = this.getPageCache().get("taskSetRow");
        String parentToChildStr = this.getPageCache().get("parentToChild");
        // Without both cache entries nothing is recalculated and the recursion ends.
        if (!StringUtils.isEmpty(taskSetRowStr) && !StringUtils.isEmpty(parentToChildStr)){
            Map<String, Integer> taskSetRowMap = SerializationUtils.fromJsonString(this.getPageCache().get("taskSetRow"), Map.class);
            Map<String, List<Long>> parentToChildMap = SerializationUtils.fromJsonString(this.getPageCache().get("parentToChild"), Map.class);

            Set<Integer> successParentRows = new HashSet<>(totalRows.size());
            for (Long taskSetId : taskSetIds) {
                // Cache map keys are strings because the maps come from JSON, hence the toString
                // lookups.
                if (!taskSetRowMap.containsKey(taskSetId.toString())) {
                    continue;
                }
                int taskSetRowNum = taskSetRowMap.get(taskSetId.toString());
                List<Long> childIds = parentToChildMap.get(taskSetId.toString());
                if (null == childIds) {
                    continue;
                }
                // 任务子状态（包括任务和任务集）
                List<String> childStatus = new ArrayList<>(childIds.size());
                List<Date> childStartDates  = new ArrayList<>(childIds.size());
                List<Date> childEndDates  = new ArrayList<>(childIds.size());

                //获取任务子集的任务状态
                QFilter qFilter = new QFilter("taskentry.id", "in", childIds);
                String formName = this.getModel().getDataEntityType().getName();
                // In the personal workbench only children executed by the current user count, so a
                // parent's status reflects that user's share.
                if (PERSON_WORKBENCH.equals(formName)) {
                    qFilter.and(new QFilter("taskentry.executor.id", "=", UserServiceHelper.getCurrentUserId()));
                }
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                        "taskentry.taskstatus," + "taskentry.truestarttime," + "taskentry.trueendtime", qFilter.toArray(), "")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        String taskstatus = row.getString("taskentry.taskstatus");
                        Date childStartTime = row.getDate("taskentry.truestarttime");
                        Date childEndTime= row.getDate("taskentry.trueendtime");
                        childStatus.add(taskstatus);
                        if (null != childStartTime){
                            childStartDates.add(childStartTime);
                        }
                        if (null != childEndTime){
                            childEndDates.add(childEndTime);
                        }
                    }
                }

                String status = WorkBenchFormUtils.getTaskSetStatus(childStatus);
                Long taskId = (Long) this.getModel().getValue("eid", taskSetRowNum);
                // Captured before any update; if the start time is filled from the children below,
                // this variable is updated too so the database row gets the same value.
                Date startTime = (Date)this.getModel().getValue(TRUESTARTTIME, taskSetRowNum);
                Date endTime = null;
                this.getModel().setValue(TASKSTATUS, status, taskSetRowNum);
                Date taskSetStartTime = (Date)this.getModel().getValue(TRUESTARTTIME, taskSetRowNum);
                if (null == taskSetStartTime && !childStartDates.isEmpty()){
                    Collections.sort(childStartDates);
                    this.getModel().setValue(TRUESTARTTIME, childStartDates.get(0), taskSetRowNum);
                    startTime = childStartDates.get(0);
                }
                // Example: children A and B both DONE, with B ending later, give the parent B's
                // end time. If B has FAILED instead, the end time is set to null. With no child
                // end dates, the end time is cleared as well.
                if (childStatus.stream().allMatch(element -> element.equals(TaskStatusEnum.DONE.getType())) && !childEndDates.isEmpty()) {
                    Collections.sort(childEndDates);
                    this.getModel().setValue(TRUEENDTIME, childEndDates.get(childEndDates.size()-1), taskSetRowNum);
                    endTime = childEndDates.get(childEndDates.size()-1);
                } else {
                    this.getModel().setValue(TRUEENDTIME, null, taskSetRowNum);
                }

                // Persists the recalculated status and times for the parent's entry id, so they
                // hold beyond this grid session.
                String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?, ftrueendtime = ? WHERE fentryid=?;";
                DB.update(DBRoute.of("fi"), sql, status, startTime, endTime, taskId);
                successParentRows.add(taskSetRowNum);
            }

            // Parents just updated become the input for the next level, so changes move up to
            // higher ancestors.
            refreshTaskParentStatus(successParentRows);
        }
    }

    /**
     * For each processed row, finds every task that lists it as a predecessor in the
     * taskToPretasks cache. That task's pretaskstatus is recomputed from the statuses of all its
     * predecessors via getTaskStatus and getTaskSetStatus, and only that cell is redrawn.
     * checkPreTaskStatus reads this cell on the next execute.
     */
    private void refreshPreTaskStatus(Set<Integer> totalRows) {
        if (totalRows.size() == 0) {
            return;
        }
        String taskSetRowStr = this.getView().getPageCache().get("taskSetRow");
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        // With no predecessor mapping there is nothing to refresh, so the method returns silently.
        if (StringUtils.isEmpty(taskToPretasksStr)) {
            return;
        }
        // The mapping exists but the row map is gone, so the user is told to run again instead of
        // cells being silently left stale.
        if (StringUtils.isEmpty(taskSetRowStr)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面缓存异常，请重新执行。",
                    "ProgramTaskDispatchFormPlugin_13", "fi-fcc-formplugin", new Object[0])));
            return;
        }
        Map<String, Integer> taskSetRowMap = SerializationUtils.fromJsonString(taskSetRowStr, Map.class);
        Map<String, List<Long>> taskToPretasksMap = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);

        for (int row: totalRows) {
            Long pretaskId = (Long) this.getModel().getValue("eid", row);

            for (Map.Entry<String, List<Long>> entry : taskToPretasksMap.entrySet()) {
                List<Long> pretasks = entry.getValue();
                if (pretasks.contains(pretaskId)) {
                    String taskId = entry.getKey();
                    // A successor with no row on this page is skipped; only visible rows can be
                    // updated.
                    if (null == taskSetRowMap.get(taskId)) {
                        continue;
                    }
                    int taskRow = taskSetRowMap.get(taskId);

                    List<String> preTaskStatus = WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks));
                    String parentPreTaskStatus = WorkBenchFormUtils.getTaskSetStatus(preTaskStatus);
                    IFormView view = this.getView();
                    view.getModel().setValue(PRETASKSTATUS, parentPreTaskStatus, taskRow);
                    view.updateView(PRETASKSTATUS, taskRow);
                }
            }
        }
    }

    /**
     * For each task listing a processed row as a predecessor, checks whether all of that task's
     * predecessors are now DONE in the database. If so, and the task itself is not DONE, a
     * completion message goes to its executor and to every plan execution user linked to its
     * entry.
     */
    private void checkSendMessage(Set<Integer> totalRows) {
        if (totalRows.size() == 0) {
            return;
        }
        List<Long> selectTaskIds = new ArrayList<>(totalRows.size());
        for (int i: totalRows) {
            selectTaskIds.add((Long) this.getModel().getValue("eid", i));
        }
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        if (StringUtils.isEmpty(taskToPretasksStr)) {
            return;
        }
        Map<String, List<Long>> taskToPretasksMap = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);

        for (Map.Entry<String, List<Long>> taskToPretasks : taskToPretasksMap.entrySet()) {
            // Keys of the cached map are entry ids of successor tasks, parsed back to Long for the
            // queries.
            Long taskId = Long.valueOf(taskToPretasks.getKey());
            List<Long> pretaskIds = taskToPretasks.getValue();
            for (Long selectId: selectTaskIds) {
                if (pretaskIds.contains(selectId)) {
                    List<String> pretaskStatus = new ArrayList<>(pretaskIds.size());
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("(");
                    for (Long id: pretaskIds) {
                        stringBuilder.append(id).append(",");
                    }
                    // Drops the trailing comma and closes the list. Example: ids 11 and 12 become
                    // "(11,12)".
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
                    String sql = "SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid in" + stringBuilder;
                    try (DataSet statusData = DB.queryDataSet("ProgramTaskDispatchFormPlugin.getTaskStatus", DBRoute.of("fi"), sql)) {
                        for (Row data : statusData) {
                            pretaskStatus.add(data.getString(0));
                        }
                    }
                    // Messages go out only once every predecessor's stored status equals DONE.
                    if (pretaskStatus.stream().allMatch(TaskStatusEnum.DONE.getType()::equals)) {
                        // 结账责任人
                        String taskSql = "SELECT ftaskid,fexecutorid,feorgid,ftaskstatus,fentryid FROM t_fcc_checkflow_det_entry WHERE fentryid = ?";
                        // 方案执行人员
                        String userSql = "SELECT fentryid,fbasedataid FROM t_fcc_planexecutionuserid WHERE fentryid = ?";
                        try (DataSet taskData = DB.queryDataSet("ProgramTaskDispatchFormPlugin.getTaskMessage", DBRoute.of("fi"), taskSql, taskId);
                                DataSet userData = DB.queryDataSet("ProgramTaskDispatchFormPlugin.getTaskMessage", DBRoute.of("fi"), userSql, taskId)) {
                            // Groups plan execution users by entry id. The query filters on a single
                            // id, so the map holds at most one key.
                            Map<Long, List<Long>> userMap = new HashMap<>(16);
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

                            // The plan name fills the message text. A plan is present here because
                            // checkPlanStatus passed before dispatch.
                            String planName = ((DynamicObject) this.getModel().getValue(CHECKOUTPLAN)).getString("name");
                            for (Row data : taskData) {
                                Long ftaskid = data.getLong(0);
                                Long fexecutorid = data.getLong(1);
                                Long feorgid = data.getLong(2);
                                String ftaskstatus = data.getString(3);
                                // A successor that is already DONE gets no message.
                                if (!TaskStatusEnum.DONE.getType().equals(ftaskstatus)) {
                                    WorkBenchFormUtils.sendCompleteMessageWithBusiness(planName, ftaskid, fexecutorid, feorgid);
                                    // 执行成功发送消息，方案执行人员增加
                                    Long entryId = data.getLong(4);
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
     * Requires a loaded plan whose planstatus is "B" or "E"; anything else shows a tip and returns
     * false. The period label, yyyy-MM for month_check and yyyy-MM-dd otherwise, is built first
     * because both failure messages include it.
     */
    private Boolean checkPlanStatus() {
        IDataModel model = this.getModel();
        DynamicObject checkoutPlan = (DynamicObject) this.getModel().getValue(CHECKOUTPLAN);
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
        if (null == checkoutPlan) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划。",
                    "ProgramTaskDispatchFormPlugin_14", "fi-fcc-formplugin", new Object[0]), message));
            return false;
        }
        String planStatus = checkoutPlan.getString("planstatus");
        if (!"B".equals(planStatus) && !"E".equals(planStatus)) {
            this.getView()
                    .showTipNotification(
                            String.format(
                                    ResManager.loadKDString("“%s”不存在“已发布”的结账计划。",
                                            "ProgramTaskDispatchFormPlugin_15", "fi-fcc-formplugin", new Object[0]), message));
            return false;
        }
        return true;
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Acts only on a successful tasktransfer operation. Transfer is allowed only when the
        // form's date is today according to FccUtil.today. It then opens the transfer bill in a
        // new main tab, passing the current user as transferor and the plan id. A missing plan, or
        // a plan with id 0, shows a tip instead.
        String key = afterDoOperationEventArgs.getOperateKey();

        if ("tasktransfer".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Date date = (Date) this.getModel().getValue("date");
            if (!FccUtil.today(date)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅允许转交当天的结账任务。",
                        "FCC-W-856370", "fi-fcc-opplugin", new Object[0]));
                return;
            }
            BillShowParameter billParam = new BillShowParameter();
            billParam.setFormId("fcc_task_transfer");
            billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id is a random UUID with its dashes removed and "1" appended.
            String pageId = UUID.randomUUID().toString().replace("-", "") + "1";
            billParam.setPageId(pageId);
            Map<String, Object> cusParams = billParam.getCustomParams();
            DynamicObject checkoutPlan = (DynamicObject) this.getModel().getValue(CHECKOUTPLAN);
            Long transferor = RequestContext.get().getCurrUserId();
            // An id of 0 is treated like a missing plan, and the period label is built the same
            // way as in checkPlanStatus.
            if (null == checkoutPlan || checkoutPlan.getLong("id") == 0) {
                String checkMethod = (String) this.getModel().getValue("checkmethod");
                String message = null;
                if ("month_check".equals(checkMethod)) {
                    Date month = (Date) this.getModel().getValue("month");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                    message = sdf.format(month);
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    message = sdf.format(date);
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划。",
                        "ProgramTaskDispatchFormPlugin_16", "fi-fcc-formplugin", new Object[0]), message));
                return;
            }

            // Custom params are filled on the show parameter before showForm, so the opened form
            // receives them.
            cusParams.put("transferor", transferor);
            cusParams.put("plan", checkoutPlan.getLong("id"));
            this.getView().showForm(billParam);
        }

    }

    /**
     * Returns a comma-separated list of JDBC placeholders. Example: size 3 gives "?,?,?" and size
     * 0 gives an empty string, so the caller runs the query only when at least one id exists.
     */
    private String appendPlaceholder(int size) {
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
