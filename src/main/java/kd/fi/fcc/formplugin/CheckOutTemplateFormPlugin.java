/*
 * Runs a checkout template form whose "taskentry" tree grid holds tasks and task sets, each with a
 * planned start and end given as a day and a second of that day. Each row's task and predecessor
 * pickers are filtered by the row's place in the tree. The predecessor picker leaves out any
 * choice that HasCycleUtils reports would close a dependency cycle. Picking a task set, either
 * from the list dialog or by id from the client, adds its whole subtree of rows through
 * buildAllChildTaskEntry, using tasks grouped by virtualtask.id. Page-cache flags (isNewData,
 * isCopyData, isModify in the parent view, setItem, setItemByNumber) carry state from one event to
 * a later one and are removed when consumed. lockEntry and the visibility helpers switch the form
 * between its view, new, copy and modify states.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.OperationEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * 结账流程
 *
 */
public class CheckOutTemplateFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Seconds in one day. A day field and a second field are merged as day * secondOfDay + seconds
     * so that two plan times compare as a single number; for example, day 2 at 3600 gives 176400.
     */
    private static final int secondOfDay = 60 * 60 * 24;
    /**
     * Control keys of the expand and collapse labels; registerListener registers them and click
     * matches them.
     */
    private static final String LAB_EXPAND = "expand";
    private static final String LAB_COLLAPSE = "collapse";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The task and predecessor base-data fields both send their F7 lookups to beforeF7Select
        // in this plugin. Item clicks on advcontoolbarap reach beforeItemClick, and the two labels
        // reach click.
        BasedataEdit preTask = (BasedataEdit) this.getView().getControl("pretasks");
        preTask.addBeforeF7SelectListener(this);

        BasedataEdit task = (BasedataEdit) this.getView().getControl("task");
        task.addBeforeF7SelectListener(this);
        addItemClickListeners("advcontoolbarap");
        addClickListeners(LAB_EXPAND, LAB_COLLAPSE);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // 按照当前的数据状态设置控件的可见、可编辑
        newDataSetVisibleAndEnable();
    }

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
        // Marks the form as a copy so that bindDataSetVisibleAndEnable re-enables the header
        // fields, the entry and its toolbar. Nothing in this class removes the flag.
        this.getView().getPageCache().put("isCopyData", "true");
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 按照当前的数据状态设置控件的可见、可编辑
        bindDataSetVisibleAndEnable();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control) evt.getSource());
        TreeEntryGrid grid = this.getView().getControl("taskentry");
        // With no row selected, the whole tree is expanded or collapsed; otherwise only the
        // selected rows are.
        int[] rows = grid.getSelectRows();
        if (LAB_EXPAND.equals(control.getKey())) {
            if (rows.length == 0) {
                grid.setCollapse(false);
            } else {
                grid.expand(rows);
            }
        }
        if (LAB_COLLAPSE.equals(control.getKey())) {
            if (rows.length == 0) {
                grid.setCollapse(true);
            } else {
                grid.collapse(rows);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Both keys are handled before the item's own action runs. insertChildTaskEntry always
        // cancels that action and does the row insert itself.
        if (StringUtils.equals("newchildtask", itemKey)) {
            insertChildTaskEntry(evt);
        } else if (StringUtils.equals("sortbydate", itemKey)) {
            // taskSortByDateAging calls taskSortByDate again first, so the start-time pass runs
            // twice before the end-time tie-break pass.
            taskSortByDate();
            taskSortByDateAging();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The read-only state is applied only after a successful save, so a failed save leaves the
        // form editable.
        if (OperationEnum.SAVE.getType().equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                saveSetVisibleAndEnable();
            }
        } else if (OperationEnum.MODIFY.getType().equals(operateKey)) {
            modifySetVisibleAndEnable();
        } else if (StringUtils.equals("moveentryup", operateKey) || StringUtils.equals("moveentrydown", operateKey) || StringUtils.equals("sortbydate", operateKey)) {
            lockEntry(Boolean.FALSE);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        String sourceMethod = f7.getSourceMethod();
        if (name.equals("task")) {
            // A click on the field button is cancelled and replaced by a multi-select
            // fcc_checkout_task list. Its selection comes back to closedCallBack under action id
            // "task".
            if (StringUtils.equals("click", sourceMethod)) {
                f7.setCancel(true);
                ListShowParameter showListForm = ShowFormHelper.createShowListForm("fcc_checkout_task", true);
                showListForm.setCloseCallBack(new CloseCallBack(this, "task"));
                filterTask(showListForm, f7);
                this.getView().showForm(showListForm);
            } else if (StringUtils.equals("getLookUpList", sourceMethod)) {
                filterTask(null, f7);
                this.getView().getPageCache().remove("showListForm");
            } else if (StringUtils.equals("setItemByIdFromClient", sourceMethod)) {
                this.getView().getPageCache().put("setItem", "true");
            } else if (StringUtils.equals("setItemByNumber", sourceMethod)) {
                this.getView().getPageCache().put("setItemByNumber", "true");
            }
        } else if (name.equals("pretasks")) {
            filterPreTask(f7);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "task")) {
            // When the dialog returns no data, no rows are built, but the showListForm cache key
            // is still removed.
            if (null != closedCallBackEvent.getReturnData()) {
                buildTreeTaskEntry(closedCallBackEvent);
                lockEntry(Boolean.FALSE);
            }
            this.getView().getPageCache().remove("showListForm");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        // For a task change, changeTaskInfo runs first and may rewrite the row and add child rows.
        // Then clearTaskInfo resets the predecessors and plan times of a row whose task was
        // replaced.
        String propertyName = changeArgs.getProperty().getName();
        if (StringUtils.equals("checkouttype", propertyName)) {
            checkoutTypeChange();
        } else if (StringUtils.equals("task", propertyName)) {
            changeTaskInfo(changeArgs);
            clearTaskInfo(changeArgs);
        } else if (StringUtils.equals("pretasks", propertyName)) {
            preTaskWriteBackTask(changeArgs);
        }
    }

    private void preTaskWriteBackTask(PropertyChangedArgs changeArgs) {
        ChangeData[] changeSet = changeArgs.getChangeSet();
        // Only the first change entry is read. An empty predecessor selection returns without
        // touching any dates.
        MulBasedataDynamicObjectCollection newValues = (MulBasedataDynamicObjectCollection) changeSet[0].getNewValue();
        if (newValues.size() == 0) {
            return;
        }
        // 当前行号
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentry");
        // 当前行的数据
        DynamicObject currTask = entryEntity.get(currentRowIndex);
        String taskName = currTask.getDynamicObject("task").getString("name");
        // 当前计划开始日期
        int startDate = currTask.getInt("startdate");
        // 当前计划结束日期
        int endDate = currTask.getInt("enddate");
        int startTime = currTask.getInt("starttime");
        int endTime = currTask.getInt("endtime");
        // The duration in seconds, kept so the end can move by the same amount. For example, a
        // start of day 3 at 28800 and an end of day 4 at 36000 give
        // (4*86400+36000) - (3*86400+28800) = 381600 - 288000 = 93600.
        int interval = (endDate * secondOfDay + endTime) - (startDate * secondOfDay + startTime);
        // 获取新值表体的所有id
        List<Long> list = newValues.stream().map(newValue -> newValue.getLong("fbasedataid_id")).collect(Collectors.toList());
        // 获取表体上所有前置任务
        List<DynamicObject> preTasks = entryEntity.stream().filter(task -> list.contains(task.getLong(FCCField.id_("task"))))
                .collect(Collectors.toList());
        // 根据 enddate、endtime
        Optional<DynamicObject> max = preTasks.stream().max(Comparator.comparingInt(task -> task.getInt("enddate") * secondOfDay + task.getInt("endtime")));

        // 根据结束时间排序 找到最晚的时间
        if (max.isPresent()) {
            // The latest predecessor end wins. Continuing the example, a predecessor ending day 5
            // at 72000 gives 504000, which is later than the start of 288000, so the row's start
            // becomes day 5 at 72000.
            DynamicObject task = max.get();
            int endDay = task.getInt("enddate");
            int endSecond = task.getInt("endtime");
            if (endDay * secondOfDay + endSecond > startDate * secondOfDay + startTime) {
                this.getModel().setValue("startdate", endDay, currentRowIndex);
                this.getModel().setValue("starttime", endSecond, currentRowIndex);
                // The cap check adds the duration to the predecessor's day only and ignores its
                // seconds. If the result passes day 31, the end is pinned to day 31 at 86399, the
                // last second of a day.
                if (endDay * secondOfDay + interval > 31 * secondOfDay) {
                    endDay = 31;
                    endSecond = 86399;
                } else {
                    // Whole days of the duration are added, plus one more if the leftover seconds
                    // carry past midnight. In the example, 5 + 93600/86400 (which is 1) + (72000 +
                    // 7200)/86400 (which is 0) gives day 6, and the end second is 79200.
                    endDay = endDay + interval / secondOfDay + ((endSecond + interval % secondOfDay) / secondOfDay);
                    endSecond = (endSecond + interval % secondOfDay) % secondOfDay;
                }
                this.getModel().setValue("enddate", endDay, currentRowIndex);
                this.getModel().setValue("endtime", endSecond, currentRowIndex);

                // The tip appears only when the start was actually moved. Rows whose start is
                // already at or after every predecessor end are left unchanged.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”的计划开始时间应晚于前置任务的最晚计划结束时间，已自动更新。", "CheckoutFlowDetailFormPlugin_10", "fi-fcc-formplugin"
                        , new Object[0]), taskName));
            }
        }
    }

    /**
     * 新建时模板类型、组织、业务系统不可编辑
     */
    private void newDataSetVisibleAndEnable() {
        // Hides modify, delete and disable for unsaved data. The isNewData flag tells the next
        // bindDataSetVisibleAndEnable pass to skip its handling once.
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, "bar_modify", "bar_delete", "bar_disable");
        view.setEnable(Boolean.FALSE, "temptype", "bizsystem", "createorg");
        this.getView().getPageCache().put("isNewData", "true");
    }

    /**
     * 绑定数据时按查看、修改、复制状态设置控件的可见、可编辑
     */
    private void bindDataSetVisibleAndEnable() {
        IFormView view = this.getView();
        // isModify is read from the parent view's cache, so it is seen only when a parent view has
        // set it. It is removed below after use, so a later bind goes back to view mode.
        IFormView parentView = view.getParentView();
        String isModify = null;
        if (null != parentView) {
            isModify = parentView.getPageCache().get("isModify");
        }
        String isNewData = view.getPageCache().get("isNewData");
        String isCopyData = view.getPageCache().get("isCopyData");
        // A new record keeps the state set in afterCreateNewData. The flag is consumed here, and
        // checkoutTypeChange is not run on this path.
        if (null != isNewData) {
            view.getPageCache().remove("isNewData");
            return;
        }
        // When neither modify nor copy applies, the form is being viewed: all rows are locked,
        // base info is disabled, and save and the entry toolbar are hidden.
        if (null == isModify && null == isCopyData) {
            lockEntry(Boolean.TRUE);
            view.setEnable(Boolean.FALSE, "fs_baseinfo");
            view.setVisible(Boolean.FALSE, "bar_save", "advcontoolbarap");
        }
        if (null != isModify) {
            view.setVisible(Boolean.FALSE, "bar_modify", "bar_delete", "bar_disable");
            view.setEnable(Boolean.FALSE, "createorg", "number");
            lockEntry(Boolean.FALSE);
        }
        // Copy re-enables fields, the entry and its toolbar. It is checked after the modify
        // branch, so both can apply in one bind.
        if (null != isCopyData) {
            view.setEnable(Boolean.TRUE, "createorg", "number", "name", "checkouttype", "explain", "taskentry", "advcontoolbarap");
        }
        if (null != parentView && null != isModify) {
            this.getView().getParentView().getPageCache().remove("isModify");
        }
        // After binding, the visibility of the start and end dates follows the current checkout
        // type.
        checkoutTypeChange();
    }

    /**
     * 保存成功后锁定任务表体，隐藏任务表体的工具栏和保存按钮
     */
    private void saveSetVisibleAndEnable() {
        IFormView view = this.getView();
        // Locks every row, shows modify, delete and disable again, and refreshes taskentry so the
        // grid shows the new state.
        lockEntry(Boolean.TRUE);
        view.setVisible(Boolean.TRUE, "bar_modify", "bar_delete", "bar_disable");
        view.setVisible(Boolean.FALSE, "advcontoolbarap", "bar_save");
        view.setEnable(Boolean.FALSE, "fs_baseinfo");
        view.updateView("taskentry");
    }

    /**
     * 锁定或解锁任务表体行
     */
    private void lockEntry(boolean isLock) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl("taskentry");
        DynamicObjectCollection taskEntries = model.getEntryEntity("taskentry");
        // rows and pRows run parallel to the entry. rows[i] holds indexes for the final setRowLock
        // call, pRows[i] holds indexes that are force-locked, and -1 fills the places a call does
        // not target.
        int rowCount = taskEntries.getRowCount();
        int[] rows = new int[rowCount];
        int[] pRows = new int[rowCount];
        // Locking targets every index from 0 to rowCount - 1.
        if (isLock) {
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }
        } else {
            for (int i = 0; i < taskEntries.size(); i++) {
                DynamicObject taskEntry = taskEntries.get(i);
                DynamicObject task = taskEntry.getDynamicObject("task");
                if (null == task) {
                    rows[i] = -1;
                    pRows[i] = -1;
                    continue;
                }
                // For example, entries [task set, other task, empty row] give pRows [0,-1,-1] and
                // rows [-1,1,-1]. Task-set rows are locked first, and then the other task rows are
                // unlocked.
                String taskType = task.getString("tasktype");
                // 任务集行锁定，其余任务行解锁
                if (StringUtils.equals(taskType, TaskTypeEnum.TASK_SET.getType())) {
                    rows[i] = -1;
                    pRows[i] = i;
                } else {
                    rows[i] = i;
                    pRows[i] = -1;
                }
            }
            entryGrid.setRowLock(true, pRows);
        }
        // With isLock true this locks every row. With false it unlocks only the rows collected in
        // rows.
        entryGrid.setRowLock(isLock, rows);
    }

    /**
     * 点击修改按钮后控件可操作的设置
     */
    private void modifySetVisibleAndEnable() {
        IFormView view = this.getView();
        // Unlocks the task rows while task-set rows stay locked, and shows save and the entry
        // toolbar. createorg and number stay disabled while modifying.
        lockEntry(Boolean.FALSE);
        view.setVisible(Boolean.FALSE, "bar_modify", "bar_delete", "bar_disable");
        view.setVisible(Boolean.TRUE, "advcontoolbarap", "bar_save");
        view.setEnable(Boolean.TRUE, "fs_baseinfo", "taskentry");
        view.setEnable(Boolean.FALSE, "createorg", "number");
    }

    /**
     * 任务模板界面选择任务创建树形结构
     */
    private void buildTreeTaskEntry(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 当前分录行号
        int rowIndex = model.getEntryCurrentRowIndex("taskentry");
        // The selected primary keys are kept in dialog order, so rows are created in that order.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        List<Long> taskIdList = new ArrayList<Long>();
        for (ListSelectedRow selectedRow : returnData) {
            taskIdList.add((Long) selectedRow.getPrimaryKeyValue());
        }
        // Only the first slot is ever filled, and only when an organisation is chosen; it holds
        // that organisation's base-data filter for fcc_checkout_task.
        QFilter[] qFilters = new QFilter[2];
        DynamicObject createOrg = (DynamicObject) model.getValue("createorg");
        Long orgId = createOrg != null ? createOrg.getLong("id") : null;
        if (null != orgId) {
            qFilters[0] = BaseDataServiceHelper.getBaseDataFilter("fcc_checkout_task", orgId);
        }

        // Loads the filtered fcc_checkout_task records keyed by id. A selected id missing from
        // this map gets no row.
        Map<Object, DynamicObject> taskLoadMap = BusinessDataServiceHelper.loadFromCache("fcc_checkout_task"
                , "id,number,name,taskType,startdate,enddate,starttime,endtime,virtualtask.id", qFilters, "number");

        // Groups tasks by their parent: each task is listed under its virtualtask.id, so
        // taskMap.get(setId) gives a task set's direct children.
        Map<Long, List<DynamicObject>> taskMap = taskLoadMap.values().stream().collect(Collectors.groupingBy(t -> t.getLong("virtualtask.id")));
        for (int i = 0; i < returnData.size(); i++) {
            Long id = taskIdList.get(i);
            DynamicObject task = taskLoadMap.get(id);
            // The first selected task fills the current row. Each later task gets a row from
            // appendEntryRow next to rowIndex, and rowIndex moves to that new row so the following
            // selections chain after it.
            if (task != null) {
                String taskType = task.getString("tasktype");
                // A task set gets no plan times of its own. Its whole subtree is created under its
                // row, and the tree is expanded and refreshed.
                if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                    // 第一行数据   不新增一行
                    if (i > 0) {
                        int[] ints = model.appendEntryRow("taskentry", rowIndex, 1);
                        if (ints != null) {
                            rowIndex = ints[0];
                        }
                    }
                    model.setValue("task", id, rowIndex);
                    // 递归创建子节点分录
                    buildAllChildTaskEntry(id, rowIndex, taskMap);
                    TreeEntryGrid treeEntryGrid = view.getControl("taskentry");
                    treeEntryGrid.setCollapse(false);
                    view.updateView("taskentry");
                } else {
                    // 第一行数据   不新增一行
                    if (i > 0) {
                        int[] ints = model.appendEntryRow("taskentry", rowIndex, 1);
                        if (ints != null) {
                            rowIndex = ints[0];
                        }
                    }
                    model.setValue("task", id, rowIndex);
                    model.setValue("startdate", task.getInt("startdate"), rowIndex);
                    // A stored start or end time of -1 is written as 0.
                    model.setValue("starttime", task.getInt("starttime") != -1 ? task.get("starttime") : 0, rowIndex);
                    model.setValue("enddate", task.getInt("enddate"), rowIndex);
                    model.setValue("endtime", task.getInt("endtime") != -1 ? task.get("endtime") : 0, rowIndex);
                }
            }

        }

    }

    /**
     * 递归创建分录子节点
     */
    public void buildAllChildTaskEntry(Long id, int rowIndex, Map<Long, List<DynamicObject>> taskMap) {
        // Builds the subtree depth-first. Each child row comes from insertEntryRow at the parent's
        // row index, the same call newchildtask uses to add a child to the selected row. Plain
        // tasks copy their plan dates and times, while task sets recurse with their own new row
        // index. A null or empty child list ends the recursion.
        List<DynamicObject> childTasks = taskMap.get(id);
        IDataModel model = this.getModel();
        if (null != childTasks && childTasks.size() > 0) {
            for (DynamicObject task : childTasks) {
                Long childId = task.getLong("id");
                String taskType = task.getString("tasktype");
                int index = model.insertEntryRow("taskentry", rowIndex);
                model.setValue("task", task.getLong("id"), index);
                if (!StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                    model.setValue("startdate", task.getInt("startdate"), index);
                    model.setValue("starttime", task.getInt("starttime") != -1 ? task.get("starttime") : 0, index);
                    model.setValue("enddate", task.getInt("enddate"), index);
                    model.setValue("endtime", task.getInt("endtime") != -1 ? task.get("endtime") : 0, index);
                }
                if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                    buildAllChildTaskEntry(childId, index, taskMap);
                }
            }
        }
    }


    /**
     * 过滤任务模板
     */
    private void filterTask(ListShowParameter showListForm, BeforeF7SelectEvent f7) {
        IDataModel model = this.getModel();
        List<Long> taskPidList = new ArrayList<Long>();
        List<Long> groupIdList = new ArrayList<Long>();
        DynamicObjectCollection taskEntry = model.getEntryEntity("taskentry");
        DynamicObject createOrg = (DynamicObject) model.getValue("createorg");
        DynamicObject current = taskEntry.get(f7.getRow());
        // pid links an entry row to its parent row. The non-root branch below matches it against
        // the id of the other rows.
        Long currentPid = (Long) current.get("pid");
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<QFilter> treeQFilterList = new ArrayList<>(1);

        // 判断为根节点
        if (currentPid.equals(0L)) {

            // 顶层根节点的id
            for (DynamicObject entry : taskEntry) {
                // Collects the tasks already placed on root rows, including the current row's own
                // task.
                Long pid = (Long) entry.get("pid");
                DynamicObject task = (DynamicObject) entry.get("task");
                if (pid.equals(0L) && null != task) {
                    taskPidList.add(task.getLong("id"));
                }
            }

            // Root rows accept only task sets that are not already used at root level, and only
            // those whose virtualtask.id is 0.
            QFilter qFilter1 = new QFilter("tasktype", "=", TaskTypeEnum.TASK_SET.getType());
            qFilterList.add(qFilter1);
            /*
              1.模板根分录下已录入的其他程序任务或手工任务，不显示
              2.任务模板树下的程序任务或手工任务，不显示
              3.任务模板列表下所有任务集，显示
              */
            QFilter qFilter2 = new QFilter("id", "not in", taskPidList);
            qFilterList.add(qFilter2);
            // 虚拟任务的上级不应该允许选择
            qFilterList.add(new QFilter("virtualtask.id", "=", 0L));

        } else {
            // 判断为非根节点
            // 获取最近根节点
            Long currentId = -1L;
            // Rows sharing the current pid are siblings, so their tasks are excluded. The row
            // whose id equals pid is the parent; its task id becomes currentId and its group id
            // feeds the tree filter.
            for (DynamicObject entry : taskEntry) {
                Long pid = (Long) entry.get("pid");
                Long id = (Long) entry.get("id");
                DynamicObject task = (DynamicObject) entry.get("task");
                if (pid.equals(currentPid) && null != task) {
                    taskPidList.add(task.getLong("id"));
                }
                if (currentPid.equals(id) && null != task) {
                    currentId = task.getLong("id");
                    Long groupId = (Long) task.get("group.id");
                    groupIdList.add(groupId);
                }
            }
            // Only tasks under the parent task are offered. If no parent row with a task is found,
            // currentId stays -1.
            QFilter qFilter1 = new QFilter("virtualtask.id", "=", currentId);
            QFilter qFilter2 = new QFilter("id", "not in", taskPidList);
            qFilterList.add(qFilter1);
            qFilterList.add(qFilter2);

            QFilter treeQFilter = new QFilter("id", "in", groupIdList);
            treeQFilterList.add(treeQFilter);
        }
        // With an organisation chosen, the list is also limited by that organisation's base-data
        // filter for fcc_checkout_task.
        Long orgId = createOrg != null ? createOrg.getLong("id") : null;
        if (null != orgId) {
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("fcc_checkout_task", orgId);
            qFilterList.add(qFilter);
        }
        if (null == showListForm) {
            showListForm = (ListShowParameter) f7.getFormShowParameter();
        }
        // Only enabled records are offered, in both the list and its group tree.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilterList.add(qFilter);
        treeQFilterList.add(qFilter);
        showListForm.getListFilterParameter().setQFilters(qFilterList);
        if (null != treeQFilterList && treeQFilterList.size() > 0) {
            showListForm.getTreeFilterParameter().setQFilters(treeQFilterList);
        }

    }

    /**
     * 前置任务过滤
     */
    private void filterPreTask(BeforeF7SelectEvent f7) {
        IDataModel model = this.getModel();
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<QFilter> treeQFilterList = new ArrayList<>(2);
        List<Long> taskIdList = new ArrayList<>(2);
        List<Long> enableTaskIdList = new ArrayList<>(2);
        List<Long> enableGroupIdList = new ArrayList<>(2);
        Map<Long, List<Long>> tasksMap = new HashMap<>(2);

        int row = f7.getRow();
        // 当前行任务是否可使用
        boolean isEnable = Boolean.TRUE;
        // Without a task on the row, isEnable becomes false and no candidates are computed.
        DynamicObject currentTask = (DynamicObject) model.getValue("task", row);
        if (null != currentTask) {
            Long currentTaskId = currentTask.getLong("id");
            DynamicObjectCollection taskEntry = model.getEntryEntity("taskentry");
            // 获取所有前置任务集合
            for (DynamicObject taskDetail : taskEntry) {
                // For every other row that is not a task set, its task becomes a candidate (with
                // its group for the tree), and its predecessor ids are recorded in tasksMap as
                // dependency edges.
                MulBasedataDynamicObjectCollection preTasks = (MulBasedataDynamicObjectCollection) taskDetail.get("pretasks");
                List<Long> preTaskIdList = new ArrayList<>(2);
                DynamicObject task = taskDetail.getDynamicObject("task");
                if (null == task) {
                    continue;
                }
                Long id = task.getLong("id");
                String taskType = task.getString("tasktype");
                // 屏蔽任务自身和任务集
                if (id.equals(currentTaskId) || StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                    continue;
                }
                // 组装可选任务和所在组id
                enableTaskIdList.add(id);
                enableGroupIdList.add(task.getLong("group.id"));
                // 判断该任务前置服务中是否有当前任务，如果有则不可选
                if (null == preTasks) {
                    continue;
                }
                for (DynamicObject preTask : preTasks) {
                    preTaskIdList.add(preTask.getLong("fbasedataid_id"));
                }

                // A task that already lists the current task as a predecessor cannot become its
                // predecessor. For example, if B depends on A, B is excluded when picking for A.
                if (preTaskIdList.contains(currentTaskId)) {
                    taskIdList.add(task.getLong("id"));
                }
                // A row with null pretasks gets no tasksMap entry because of the continue above.
                tasksMap.put(id, preTaskIdList);
            }
            // The current task itself is always excluded.
            taskIdList.add(currentTaskId);
            // 参数最外层添加  任务模板中选择的所有任务id
            tasksMap.put(currentTaskId, enableTaskIdList);
            // 验证选择所有任务是否形成了环状任务
            for (DynamicObject taskDetail : taskEntry) {
                // The current task is mapped to every candidate, as if all were chosen. Each other
                // task for which HasCycleUtils.hasCycle returns true over this map is excluded.
                DynamicObject task = (DynamicObject) taskDetail.get("task");
                if (null == task) {
                    continue;
                }
                Long id = task.getLong("id");
                if (id.equals(currentTaskId)) {
                    continue;
                }
                if (HasCycleUtils.hasCycle(id, tasksMap)) {
                    taskIdList.add(id);
                }
            }
        } else {
            isEnable = Boolean.FALSE;
        }

        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        // 当前行任务为空处理
        if (!isEnable) {
            // With no task on the row, both the list and the tree are limited to id 0 and the
            // other filters are not built.
            QFilter qFilter = new QFilter("id", "=", 0L);
            treeQFilterList.add(qFilter);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.getTreeFilterParameter().setQFilters(treeQFilterList);
            return;
        }
        // 不可选前置任务过滤处理
        if (null != taskIdList && taskIdList.size() > 0) {
            // The exclusion filter and the candidate filter go into the same list filter
            // collection.
            QFilter qFilter1 = new QFilter("id", "not in", taskIdList);
            qFilterList.add(qFilter1);
        }
        // 可选前置任务过滤处理
        if (null != enableTaskIdList && enableTaskIdList.size() > 0) {
            QFilter qFilter2 = new QFilter("id", "in", enableTaskIdList);
            qFilterList.add(qFilter2);
        } else {
            // With no candidates, the list is limited to id 0. The tree is handled the same way
            // below when no group was collected.
            QFilter qFilter2 = new QFilter("id", "=", 0L);
            qFilterList.add(qFilter2);
        }
        // 可选前置任务所在任务集过滤处理
        if (null != enableGroupIdList && enableGroupIdList.size() > 0) {
            QFilter treeQFilter = new QFilter("id", "in", enableGroupIdList);
            treeQFilterList.add(treeQFilter);
        } else {
            QFilter treeQFilter = new QFilter("id", "=", 0L);
            treeQFilterList.add(treeQFilter);
        }
        // The tree shows only the groups of candidate tasks.
        showParameter.getTreeFilterParameter().setQFilters(treeQFilterList);
        showParameter.getListFilterParameter().setQFilters(qFilterList);

    }

    /**
     * 工具条增加子任务
     */
    private void insertChildTaskEntry(BeforeItemClickEvent evt) {
        EntryGrid entryGrid = this.getControl("taskentry");
        int[] selectRows = entryGrid.getSelectRows();
        // With no selection, a plain new row is appended instead of a child.
        if (selectRows.length == 0) {
            // 未选中行时直接新增一行
            evt.setCancel(true);
            this.getModel().createNewEntryRow("taskentry");
            return;
        }
        // Multi-selection, a task that is not a set, and an empty row are each rejected with a
        // tip. Every path cancels the toolbar item's own action.
        if (selectRows.length > 1) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量任务新增子任务，请重新选择数据。",
                    "CheckOutTemplateFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
            return;
        }
        DynamicObject entry = this.getModel().getEntryRowEntity("taskentry", selectRows[0]);
        DynamicObject task = entry.getDynamicObject("task");
        String taskType = null;
        if (null != task) {
            taskType = task.getString("tasktype");
        }
        if (selectRows.length == 1 && null != task && !StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("程序任务/手工任务不支持新增子任务，请重新选择数据。",
                    "CheckOutTemplateFormPlugin_2", "fi-fcc-formplugin", new Object[0]));
            return;
        }
        if (selectRows.length == 1 && null == task) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("空数据不支持新增子任务，请重新选择数据。",
                    "CheckOutTemplateFormPlugin_5", "fi-fcc-formplugin", new Object[0]));
            return;
        }
        evt.setCancel(true);
        // seq - 1 turns the row's seq into the 0-based index passed to insertEntryRow, so seq 3
        // inserts a child under row 2.
        int seq = entry.getInt("seq");
        this.getModel().insertEntryRow("taskentry", seq - 1);
    }

    /**
     * 点击任务按日期排序
     */
    public void taskSortByDate() {
        // A bubble sort over the entry collection. Neighbours swap only when they share a
        // virtualtask.id and the first starts later, so order changes only among adjacent rows
        // under the same parent. Pairs with an empty task are skipped.
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentry");
        String checkoutType = (String) this.getModel().getValue("checkouttype");
        if (taskEntries.isEmpty()) return;
        // 天转化秒
        Long daySeconds = 60 * 60 * 24L;
        for (int i = 0; i < taskEntries.size() - 1; i++) {
            // 已经有序的数据不再排序, 不管是月结或日结 依然先根据起始时间排序
            for (int j = 0; j < taskEntries.size() - 1 - i; j++) {
                Integer time = taskEntries.get(j).getInt("starttime");
                Integer time1 = taskEntries.get(j + 1).getInt("starttime");
                Object date = taskEntries.get(j).get("startdate");
                Object date1 = taskEntries.get(j + 1).get("startdate");
                date = null != date ? date : 0;
                date1 = null != date1 ? date1 : 0;
                // 日结时不能转化天
                if (StringUtils.equals("D", checkoutType)) {
                    // When checkouttype is "D", the days are zeroed and only the second of the day
                    // is compared.
                    date = 0;
                    date1 = 0;
                }
                // For example, day 2 at 3600 gives 176400 and day 1 at 7200 gives 93600, so those
                // two rows swap.
                Long dateSeconds = (Integer) date * (daySeconds) + time;
                Long dateSeconds1 = (Integer) date1 * (daySeconds) + time1;

                DynamicObject task = taskEntries.get(j).getDynamicObject("task");
                DynamicObject task1 = taskEntries.get(j + 1).getDynamicObject("task");
                if (null == task || null == task1) {
                    continue;
                }
                Long virtualId = task.getLong("virtualtask.id");
                Long virtualId1 = task1.getLong("virtualtask.id");
                if (virtualId.equals(virtualId1) && dateSeconds > dateSeconds1) {
                    // 交换任务
                    DynamicObject temp = taskEntries.get(j);
                    // The swap is made in the collection and then also requested from the model
                    // with moveEntryRowDown at j.
                    taskEntries.set(j, taskEntries.get(j + 1));
                    taskEntries.set(j + 1, temp);
                    // 提交
                    this.getModel().moveEntryRowDown("taskentry", j);
                }
            }
        }
        // Refreshes the grid once, after all passes.
        this.getView().updateView("taskentry");
    }

    /**
     * 点击任务按日期排序，开始时间相同的任务按截止时间排序
     */
    public void taskSortByDateAging() {
        // Sorts by start first so that tasks with equal starts sit next to each other for the
        // tie-break below.
        this.taskSortByDate();
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentry");
        String checkoutType = (String) this.getModel().getValue("checkouttype");
        if (taskEntries.isEmpty()) return;
        // 天转化秒
        Long daySeconds = 60 * 60 * 24L;
        for (int i = 0; i < taskEntries.size() - 1; i++) {
            // 已经有序的数据不再排序, 开始时间相同的任务按截止时间排序
            for (int j = 0; j < taskEntries.size() - 1 - i; j++) {
                Integer endTime = taskEntries.get(j).getInt("endtime");
                Integer endTime1 = taskEntries.get(j + 1).getInt("endtime");
                Object endDate = taskEntries.get(j).get("enddate");
                Object endDate1 = taskEntries.get(j + 1).get("enddate");
                endDate = null != endDate ? endDate : 0;
                endDate1 = null != endDate1 ? endDate1 : 0;
                // 日结时不能转化天
                if (StringUtils.equals("D", checkoutType)) {
                    endDate = 0;
                    endDate1 = 0;
                }
                // 根据截止日期和截止时间
                Long endDateSeconds = (Integer) endDate * (daySeconds) + endTime;
                Long endDateSeconds1 = (Integer) endDate1 * (daySeconds) + endTime1;

                Integer startTime = taskEntries.get(j).getInt("starttime");
                Integer startTime1 = taskEntries.get(j + 1).getInt("starttime");

                Object startDate = taskEntries.get(j).get("startdate");
                Object startDate1 = taskEntries.get(j + 1).get("startdate");

                startDate = null != startDate ? startDate : 0;
                startDate1 = null != startDate1 ? startDate1 : 0;
                // 日结时不能转化天
                if (StringUtils.equals("D", checkoutType)) {
                    startDate = 0;
                    startDate1 = 0;
                }
                // 根据开始日期和开始时间
                Long startDateSeconds = (Integer) startDate * (daySeconds) + startTime;
                Long startDateSeconds1 = (Integer) startDate1 * (daySeconds) + startTime1;

                DynamicObject task = taskEntries.get(j).getDynamicObject("task");
                DynamicObject task1 = taskEntries.get(j + 1).getDynamicObject("task");

                if (null == task || null == task1) {
                    continue;
                }
                // Only same-parent pairs with an equal start swap, and they are ordered by end.
                // For example, two tasks starting day 1 at 0 and ending on day 3 and day 2 swap so
                // the day-2 end comes first.
                Long virtualId = task.getLong("virtualtask.id");
                Long virtualId1 = task1.getLong("virtualtask.id");
                String taskType = task.getString("tasktype");
                String taskType1 = task1.getString("tasktype");
                // 任务集不进行按日期排序
                if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType) || StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType1)) {
                    // Pairs that include a task set are never reordered by this pass.
                    continue;
                }
                // 虚拟任务id相同 开始日期相同 结束日期第j个大于 j+1交换行任务， 按截止时间排序
                if (virtualId.equals(virtualId1) && startDateSeconds.equals(startDateSeconds1) && endDateSeconds > endDateSeconds1) {
                    // 交换任务
                    DynamicObject temp = taskEntries.get(j);
                    taskEntries.set(j, taskEntries.get(j + 1));
                    taskEntries.set(j + 1, temp);
                    // 提交
                    this.getModel().moveEntryRowDown("taskentry", j);
                }
            }
        }
        // Refreshes the grid once, after all passes.
        this.getView().updateView("taskentry");
    }

    /**
     * 日结时隐藏计划日期，其余结账类型显示
     */
    private void checkoutTypeChange() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String checkoutType = (String) model.getValue("checkouttype");
        // When the type equals CheckoutCycleEnum.DAY_END, both plan date columns are hidden; any
        // other type shows them.
        if (CheckoutCycleEnum.DAY_END.getValue().equals(checkoutType)) {
            view.setVisible(false, "startdate");
            view.setVisible(false, "enddate");
        } else {
            view.setVisible(true, "startdate");
            view.setVisible(true, "enddate");
        }
    }

    /**
     * 切换任务模板跟着清除前置任务和重设计划日期时间
     */
    private void clearTaskInfo(PropertyChangedArgs changeArgs) {
        IDataModel model = this.getModel();
        ChangeData changeData = changeArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // getDataEntity is the changed entry row, and its task the one now chosen. The dates written
        // back come from that task, with a null date kept as null and a -1 time written as 0.
        DynamicObject task = changeData.getDataEntity().getDynamicObject("task");
        Object oldValue = changeData.getOldValue();
        // The first task assigned to a row (no old value) keeps its predecessors and times
        // untouched.
        if (null == oldValue) {
            return;
        }
        // Replacing an existing task clears the predecessors, because they were chosen against the
        // old task.
        model.setValue("pretasks", null);
        if (null == task) {
            return;
        }
        model.setValue("startdate", task.get("startdate") != null ? task.getInt("startdate") : null, rowIndex);
        model.setValue("starttime", task.getInt("starttime") != -1 ? task.get("starttime") : 0, rowIndex);
        model.setValue("enddate", task.get("enddate") != null ? task.getInt("enddate") : null, rowIndex);
        model.setValue("endtime", task.getInt("endtime") != -1 ? task.get("endtime") : 0, rowIndex);
    }

    /**
     * 切换任务模板跟着变化子任务和计划日期时间
     */
    private void changeTaskInfo(PropertyChangedArgs changeArgs) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ChangeData changeData = changeArgs.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // 判断选择任务为任务集时，自动级联加上所有该任务集下的所有未选择任务
        // 判断是否SetItemByNumber
        int index = 0;
        // When beforeF7Select set setItemByNumber, the flag is consumed and the row's task and
        // plan dates and times are all cleared.
        String setItemByNumber = this.getView().getPageCache().get("setItemByNumber");
        if (null != setItemByNumber) {
            view.getPageCache().remove("setItemByNumber");
            model.setValue("task", null, rowIndex);
            // 任务改变的同时清空计划日期时间
            model.setValue("startdate", null, rowIndex);
            model.setValue("starttime", null, rowIndex);
            model.setValue("enddate", null, rowIndex);
            model.setValue("endtime", null, rowIndex);
            return;
        }
        // Without setItem, which beforeF7Select sets for a choice made by id from the client,
        // nothing further happens.
        String setItem = this.getView().getPageCache().get("setItem");
        if (null == setItem) {
            return;
        }
        // 当前行的内容
        DynamicObject taskEn = changeData.getDataEntity();
        if (null == taskEn) {
            return;
        }
        // 当前行改变之后的任务
        DynamicObject task = (DynamicObject) taskEn.get("task");
        if (null == task) {
            return;
        }
        // 当前行改变之后任务的类型
        String taskType = task.getString("tasktype");
        // 当前行改变之后任务的等级
        Integer level = task.getInt("level");
        // 当前行改变之后的任务id
        Long id = task.getLong("id");
        // Only a level-1 task set cascades. Any other choice just consumes the flag, expands the
        // tree and reapplies the row locks.
        if (level.intValue() != 1 || !StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
            view.getPageCache().remove("setItem");
            TreeEntryGrid treeEntryGrid = view.getControl("taskentry");
            treeEntryGrid.setCollapse(false);
            view.updateView("taskentry");
            lockEntry(Boolean.FALSE);
            return;
        }
        // Uses the same organisation-filtered load and virtualtask.id grouping as
        // buildTreeTaskEntry.
        QFilter[] qFilters = new QFilter[2];
        DynamicObject createOrg = (DynamicObject) model.getValue("createorg");
        Long orgId = createOrg != null ? createOrg.getLong("id") : null;
        if (null != orgId) {
            qFilters[0] = BaseDataServiceHelper.getBaseDataFilter("fcc_checkout_task", orgId);
        }

        Map<Object, DynamicObject> taskLoadMap = BusinessDataServiceHelper.loadFromCache("fcc_checkout_task", "id,number,name,taskType,startdate,enddate,starttime,endtime,virtualtask.id"
                , qFilters, "number");

        Map<Long, List<DynamicObject>> taskMap = taskLoadMap.values().stream().collect(Collectors.groupingBy(t -> t.getLong("virtualtask.id")));
        // Then the set's subtree is built under this row.
        model.setValue("task", id, rowIndex);
        // 递归创建子节点分录
        buildAllChildTaskEntry(id, rowIndex, taskMap);
        // setItem is removed only after the cascade has finished.
        view.getPageCache().remove("setItem");
        TreeEntryGrid treeEntryGrid = view.getControl("taskentry");
        treeEntryGrid.setCollapse(false);
        view.updateView("taskentry");
        lockEntry(Boolean.FALSE);

    }


}
