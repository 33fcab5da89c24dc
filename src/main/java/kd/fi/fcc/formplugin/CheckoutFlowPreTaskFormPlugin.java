/*
 * Edits the predecessor tasks of one task row in a checkout flow. The opening form passes custom
 * params: "flowId", "taskId", the candidate task list "taskentry" and the cycle "method". Clicking
 * new on the toolbar drops candidates already chosen or ones that would close a loop in the flow's
 * predecessor graph, then opens a modal picker. The ids it returns become entry rows. A successful
 * save sends the chosen names and the latest end value back to the parent and closes the form.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

public class CheckoutFlowPreTaskFormPlugin extends AbstractFormPlugin {

    /**
     * Header fields holding the flow and the task row whose predecessors are being edited;
     * filterTaskEntry and afterDoOperation read them back.
     */
    private static final String FLOW_ID = "flowid";
    private static final String TASK_ROW_ID = "taskrowid";

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TASK_NUMBER = "tasknumber";
    private static final String TYPE = "type";
    private static final String BIZBOOKTYPE = "bizbooktype";
    private static final String EBIZORG = "ebizorg";
    private static final String START_DATE = "starttime";
    private static final String END_DATE = "endtime";
    private static final String START_DAYTIME = "startdaytime";
    private static final String END_DAYTIME = "enddaytime";
    /**
     * Candidate maps and entry rows share this key; it is how rows are matched to candidates when
     * rebinding, filtering and building rows.
     */
    private static final String OTHERTASKID = "othertaskid";

    //弹窗标识
    private static final String FCC_CHECKOUT_SELECTTASKS = "fcc_checkout_selecttasks";

    /**
     * Stores one record per task row, with that row's predecessor ids in its entry; getPreTaskMap
     * reads it to build the flow's dependency graph.
     */
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        if (params == null || params.size() == 0) {
            return;
        }

        //获取流程及任务
        Object flowId = params.get("flowId");
        Object taskId = params.get("taskId");
        // Both ids are needed; if either is missing the header stays empty.
        if(flowId!=null && taskId!=null){
            //初始化流程及任务
            model.setValue(FLOW_ID, flowId);
            model.setValue(TASK_ROW_ID, taskId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        if (params == null || params.size() == 0) {
            return;
        }

        //分录为空时无需回填
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Only rows that already exist are refreshed here; a new form with no rows has nothing to
        // update.
        if(entryEntity.size()==0){
            return;
        }

        //返回分录被选中的任务
        List<Map<String, Object>> taskentry = (List<Map<String, Object>>) params.get("taskentry");
        if(taskentry==null || taskentry.size()==0){
            return;
        }

        //存在则修改对应的字段值
        for (DynamicObject dynamicObject : entryEntity) {
            for (Map<String, Object> map : taskentry) {
                // Matching uses equals against a Long, so it succeeds only when the candidate map
                // also holds the id as a Long.
                if(map.get(OTHERTASKID).equals(dynamicObject.getLong(OTHERTASKID))){
                    // Entry "seq" is 1-based and the model row index is 0-based, so seq 3 writes
                    // to row 2.
                    this.getModel().setValue(TASK_NUMBER,map.get(TASK_NUMBER),dynamicObject.getInt("seq")-1);
                    this.getModel().setValue(EBIZORG,map.get(EBIZORG),dynamicObject.getInt("seq")-1);
                    this.getModel().setValue(TYPE,map.get(TYPE),dynamicObject.getInt("seq")-1);
                    this.getModel().setValue(START_DATE,map.get(START_DATE),dynamicObject.getInt("seq")-1);
                    this.getModel().setValue(END_DATE,map.get(END_DATE),dynamicObject.getInt("seq")-1);
                    this.getModel().setValue(START_DAYTIME,map.get(START_DAYTIME),dynamicObject.getInt("seq")-1);
                    this.getModel().setValue(END_DAYTIME,map.get(END_DAYTIME),dynamicObject.getInt("seq")-1);
                    //若核算维度值不为空,配置辅助核算项配置核算维度
                    if (null != map.get(TYPE) && org.apache.commons.lang3.StringUtils.isNotEmpty(map.get(TYPE).toString())){
                        this.getModel().setValue(BIZBOOKTYPE,map.get(BIZBOOKTYPE),dynamicObject.getInt("seq")-1);
                    }
                }
            }
        }
        // Pushes the updated row values into the model cache so they persist after this event.
        this.getModel().updateCache();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String method = showParameter.getCustomParam("method");
        // Month-end flows use calendar dates and hide the numeric day-time fields; every other
        // method shows the numbers and hides the dates.
        if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
            this.getView().setVisible(false,START_DAYTIME,END_DAYTIME);
        }else{
            this.getView().setVisible(false,START_DATE,END_DATE);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration beforeItemClick never fires for the toolbar buttons.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();
        if("tb_new".equals(itemKey)){
            // The default blank-row insert is cancelled; rows are added only from the picker's
            // result in closedCallBack.
            evt.setCancel(true);

            //发布的所有会计主体的核算任务
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> params = showParameter.getCustomParams();
            if (params == null || params.size() == 0) {
                return;
            }

            List<Map<String, Object>> taskentry = (List<Map<String, Object>>) params.get("taskentry");
            List<Map<String, Object>> candidates = null;
            // With an empty candidate list, candidates stays null and the picker opens with a null
            // list.
            if(taskentry.size()>0){
                // filterTaskEntry removes entries from the list it is given rather than building a
                // copy.
                candidates = filterTaskEntry(taskentry);
            }

            //传递可选任务
            openSelectTaskForm(candidates);
        }
    }

    /***
     * 进行环图校验
     * @param taskentry
     */
    private List<Map<String, Object>> filterTaskEntry(List<Map<String, Object>> taskentry) {
        //当前行任务，当前流程
        Long taskRowId = (Long) this.getModel().getValue(TASK_ROW_ID);
        // Both are set in afterCreateNewData from the "flowId" and "taskId" params.
        Long flowId = (Long) this.getModel().getValue(FLOW_ID);

        //已选中的任务
        List<Long> selectedIds = null;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if(entryEntity.size()>0){
            selectedIds = entryEntity.stream().map(entry -> entry.getLong(OTHERTASKID)).collect(Collectors.toList());
            //过滤掉已选的任务
            List<Long> finalSelectedIds = selectedIds;
            // Candidates already present as rows are removed, so the picker never offers a
            // duplicate.
            taskentry.removeIf(task -> finalSelectedIds.contains(task.get(OTHERTASKID)));
        }
        if(taskentry.size()==0){
            // Null rather than an empty list is handed to the picker when every candidate is
            // already chosen.
            return null;
        }

        //获取当前流程的所有任务及前置任务，不是当前行的更新为所有前置，是当前行更新为已选前置
        Map<Long, List<Long>> preTaskMap = getPreTaskMap(flowId);
        // With no stored predecessors in this flow there is no graph to close a loop in, so all
        // remaining candidates are returned unchecked.
        if(preTaskMap.size()<=0){
            return taskentry;
        }

        // This list is the one each candidate is added to on trial below; an empty list is created
        // when the flow stores none for this row, and the entry's rows replace a stored one.
        List<Long> preTaskIds = preTaskMap.get(taskRowId);
        if(preTaskIds==null){
            preTaskIds = new ArrayList<>(taskentry.size());
            preTaskMap.put(taskRowId,preTaskIds);
        }else if(selectedIds!=null && selectedIds.size()>0){
            preTaskIds = selectedIds;
            preTaskMap.put(taskRowId,selectedIds);
        }

        //逐个任务进行环图校验
        Iterator<Map<String, Object>> iterator = taskentry.iterator();
        while (iterator.hasNext()){
            Map<String, Object> task = iterator.next();

            // The cast unboxes, so the candidate's id must be stored as a Long.
            long id = (long) task.get(OTHERTASKID);
            // Trial edge: the candidate becomes a predecessor of the current row. For example, if
            // B's stored list holds A and A is the current row, adding B to A's list closes the
            // loop A→B→A, and B is dropped.
            preTaskIds.add(id);
            preTaskMap.put(taskRowId,preTaskIds);

            //存在闭环
            if(HasCycleUtils.hasCycle(taskRowId, preTaskMap)){
                iterator.remove();
            }

            // The id is boxed, so this calls remove(Object) and deletes the value, not an index.
            // The list is restored before the next candidate, so each one is tested on its own.
            preTaskIds.remove(id);
            preTaskMap.put(taskRowId,preTaskIds);
        }
        return taskentry;
    }

    /***
     * 获取所有任务及其所有前置，获取形式为任务Id->前置Ids
     * @param flowId
     * @return
     */
    private Map<Long, List<Long>> getPreTaskMap(Long flowId) {
        Map<Long, List<Long>> preTaskMap = new HashMap<>();

        //获取当前流程的所有任务
        QFilter qFilter = new QFilter(FLOW_ID,"=", flowId);
        // One result row is returned per predecessor entry, flattened as
        // "entryentity.othertaskid", so a task with three predecessors appears three times.
        DynamicObjectCollection allPreTasks = QueryServiceHelper.query(FCC_CHECKOUT_PRETASKS,"flowid,taskrowid,entryentity.othertaskid",new QFilter[]{qFilter});
        if (allPreTasks.size()<=0){
            return preTaskMap;
        }

        //查询流程的所有任务，设置为基础map，其数据结构为任务Id->前置任务Ids
        Map<Long, List<DynamicObject>> allPreTasksMapping = allPreTasks.stream().collect(Collectors.groupingBy(item -> item.getLong(TASK_ROW_ID)));

        for (Map.Entry<Long, List<DynamicObject>> entry : allPreTasksMapping.entrySet()) {
            Long taskId = entry.getKey();
            List<DynamicObject> preTasks = entry.getValue();

            if(preTasks.size()>0){
                List<Long> ids = new ArrayList<>(preTasks.size());
                for (DynamicObject preTask : preTasks) {
                    long othertaskid = preTask.getLong("entryentity.othertaskid");
                    // A record with no entry rows comes back with id 0; skipping it leaves that
                    // task with an empty list instead of a bogus predecessor 0.
                    if(othertaskid != 0){
                        ids.add(othertaskid);
                    }
                }
                preTaskMap.put(taskId,ids);
            }
        }
        return preTaskMap;
    }

    /***
     * 打开选中任务的对话框
     * @param taskentry
     */
    private void openSelectTaskForm(List<Map<String, Object>> taskentry) {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FCC_CHECKOUT_SELECTTASKS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is how closedCallBack recognises this picker's result.
        showParameter.setCloseCallBack(new CloseCallBack(this, FCC_CHECKOUT_SELECTTASKS));

        showParameter.setCustomParam("taskentry",taskentry);
        // The picker gets the same cycle method, so it can show dates or day-time numbers to
        // match.
        showParameter.setCustomParam("method",parameter.getCustomParam("method"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if(FCC_CHECKOUT_SELECTTASKS.equals(actionId) && returnData!=null){
            //可选任务为后面方便取值更改为map型
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> params = showParameter.getCustomParams();
            //已选任务
            List<Long> selectedPreTaskIds = (List<Long>) returnData;
            // 可选任务
            List<Map<String, Object>> taskentry = (List<Map<String, Object>>) params.get("taskentry");
            String method = (String) params.get("method");
            // Indexes candidates by id for lookup. Collectors.toMap throws IllegalStateException
            // if two candidates share an id.
            Map<Long, Map<String, Object>> taskEntryMap = taskentry.stream()
                    .collect(Collectors.toMap(taskEntry -> (Long) taskEntry.get(OTHERTASKID), taskEntry -> taskEntry));
            // 遍历数据行
            for (Long selectedPreTaskId : selectedPreTaskIds) {
                Map<String, Object> map = taskEntryMap.get(selectedPreTaskId);
                // 创建新的数据行
                int newEntryRow = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                // 设置分录字段的值
                this.getModel().setValue(TASK_NUMBER, map.get(TASK_NUMBER), newEntryRow);
                this.getModel().setValue(EBIZORG, map.get(EBIZORG), newEntryRow);
                if (null != map.get(TYPE) && kd.bos.util.StringUtils.isNotEmpty(map.get(TYPE).toString())) {
                    this.getModel().setValue(TYPE, map.get(TYPE), newEntryRow);
                    this.getModel().setValue(BIZBOOKTYPE, map.get(BIZBOOKTYPE), newEntryRow);
                }
                // Only the fields matching the cycle method are filled; the other pair stays empty
                // on the new row.
                if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
                    //按月，选择日期
                    this.getModel().setValue(START_DATE, map.get(START_DATE), newEntryRow);
                    this.getModel().setValue(END_DATE, map.get(END_DATE), newEntryRow);
                }else{
                    //小时、分钟、秒,选择数字
                    this.getModel().setValue(START_DAYTIME, map.get(START_DAYTIME), newEntryRow);
                    this.getModel().setValue(END_DAYTIME, map.get(END_DAYTIME), newEntryRow);
                }
                // Storing the id lets later filtering and rebinding recognise this row.
                this.getModel().setValue(OTHERTASKID, map.get(OTHERTASKID), newEntryRow);
            }
            this.getModel().updateCache();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // Only a successful save returns data; failed saves and other operations leave the form
        // open.
        if("save".equals(operateKey) && operationResult.isSuccess()){
            // 保存成功后传输所有前置任务名称
            Map<String, Object> returnData = new HashMap<>(4);
            //前置任务名称
            String preTaskName = "";
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if(entryEntity != null && entryEntity.size()>0){
                List<String> names = entryEntity.stream().map(task -> task.getDynamicObject(TASK_NUMBER).getString("name")).collect(Collectors.toList());
                // Names come from each row's tasknumber reference and are comma-joined; two rows
                // named A and B give "A,B", and no rows give an empty string.
                preTaskName = org.apache.commons.lang3.StringUtils.join(names,",");
            }
            returnData.put("preTaskName",preTaskName);

            //获取当选中流程的方法
            long flowId = (long) this.getModel().getValue(FLOW_ID);
            // Adds "method" and, when rows exist, "maxEndDate" (plus "month" for month-end) to the
            // same map before it goes to the parent.
            putMaxEndDate(flowId, entryEntity, returnData);

            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 获取执行日期值
     * @param flowId
     * @param preTasks
     * @param returnData
     */
    private void putMaxEndDate(long flowId, DynamicObjectCollection preTasks, Map<String, Object> returnData) {
        if(preTasks==null || preTasks.isEmpty()){
            // With no rows, only "preTaskName" is returned to the parent.
            return;
        }
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId,"fcc_checkout_flow_detail");
        // The plan is found through the flow's plan reference; its "method" decides which end
        // field is compared.
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(flow.getLong(FCCField.id_("plan")),"fcc_checkout_plan");

        String method = plan.getString("method");
        returnData.put("method",method);
        if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
            //按月，即结束于某月某日
            Optional<DynamicObject> maxOptional = preTasks.stream()
                .max((first, second) -> (int) (first.getDate(END_DATE).getTime() / 1000 - second.getDate(END_DATE).getTime() / 1000));
            if(maxOptional.isPresent()){
                DynamicObject preTask = maxOptional.get();
                Date maxEndDate = preTask.getDate(END_DATE);
                returnData.put("maxEndDate",maxEndDate);
                // The plan's month goes back with the date so the parent can relate the latest end
                // date to the period.
                returnData.put("month",plan.getDate("month"));
            }
        }else if(CheckoutCycleEnum.DAY_END.getValue().equals(method)){
            //按日，即结束于某日某时/分/秒
            Optional<DynamicObject> maxOptional = preTasks.stream()
                .max(Comparator.comparingInt(preTask -> preTask.getInt(END_DAYTIME)));
            if(maxOptional.isPresent()){
                DynamicObject preTask = maxOptional.get();
                int maxEndDate = preTask.getInt(END_DAYTIME);
                returnData.put("maxEndDate",maxEndDate);
            }
        }
    }
}
