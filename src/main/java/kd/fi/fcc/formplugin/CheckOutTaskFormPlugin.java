/*
 * Drives the form for one checkout task: it builds the task-type dropdown from page-cache values
 * left by the parent view, then switches which fields, panels and toolbar buttons are visible or
 * editable as the form moves between new, read, modify and saved states. State passes between
 * calls through page caches. "isNewData" in this view's cache is set when a record is created and
 * consumed by the next bind pass. "isModify" in the parent view's cache is set by the modify
 * operation and removed by taskTypeSetVisibleAndEnable after one use. A save is cancelled when
 * enabled plans reference the task, and a confirm box takes its place; on Yes the callback removes
 * blank entry rows and saves directly. F7 lookups on the entry grid's service and preservice
 * columns are filtered so that a service appears in only one row and predecessor links cannot form
 * a loop.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fcc.common.enums.OperationEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * @Description 结账任务设置
 */
public class CheckOutTaskFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 保存任务callback标识
     */
    private static final String CALL_BACK_SAVE = "saveTaskCallBack";
    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
       // Both lookup columns of the entry grid send their F7 events to this plugin, and
       // beforeF7Select picks the filter by property name.
       final BasedataEdit serviceEdit = (BasedataEdit) this.getView().getControl("service");
        serviceEdit.addBeforeF7SelectListener(this);
        final BasedataEdit preServiceEdit = (BasedataEdit) this.getView().getControl("preservice");
        preServiceEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 在创建新的数据包实体后, 此事件会被触发.
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The combo items and the default tasktype must be set before newDataSetVisibleAndEnable
        // reads tasktype to choose the layout.
        super.afterCreateNewData(e);
        // 构建任务类型ComboItems
        this.buildTaskTypeComboItems();
        // 新增页面 隐藏 启用禁用 操作信息
        this.newDataSetVisibleAndEnable();
    }

    /**
     * 此事件在工具栏中一个项目被点击前触发
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only delegates to the base class; no toolbar item is intercepted here.
        super.beforeItemClick(evt);
    }

    /**
     * 当数据加载完毕, 填充表单之后调用.
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // For a freshly created record, taskTypeSetVisibleAndEnable returns early after consuming
        // the isNewData flag, so the layout built in afterCreateNewData is kept.
        super.afterBindData(e);
        // 处理任务类型下拉框 隐藏隐藏 启用禁用
        this.taskTypeSetVisibleAndEnable();
        // 如果选择系统为金蝶云时判断是否开启了云星空租户模式来控制【当前云星空租户】的显隐
        final DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        // Without a create org the root org id is used, so the parameter lookup always has an org
        // to read from.
        final long orgid;
        if (createorg != null) {
            orgid = createorg.getLong("id");
        } else {
            orgid = OrgUnitServiceHelper.getRootOrgId();
        }
        AppParam param = new AppParam("44W6RTUA4SKG",orgid);
        boolean multiTenancy = (boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, "multitenancy");
        final DynamicObject sourceSys = (DynamicObject) this.getModel().getValue("group");
        // currenttenant is shown only when all three hold: a group is chosen, its number is
        // "KDIERP", and multitenancy is on. For example, group "KDIERP" with multitenancy false
        // keeps the field hidden.
        this.getView().setVisible(sourceSys != null && "KDIERP".equals(sourceSys.get("number")) && multiTenancy, new String[]{"currenttenant"});
    }

    /**
     * 在表单操作前触发.
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The plan check runs only for Save, and only when no earlier step has set a cancel
        // message, so a save that is already rejected does not also raise the confirm box.
        if (args.getSource() instanceof Save && null == args.getCancelMessage()) {
            this.isUsedByPlan(args);
        }
    }

    /**
     * 在表单操作后触发.
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful save switches to the read-only layout; a failed save leaves the fields
        // editable so the user can correct the data and retry.
        if (OperationEnum.SAVE.getType().equals(operateKey)) {
            // 保存 隐藏 启用禁用 操作信息
            if (args.getOperationResult().isSuccess()) {
                this.saveSetVisibleAndEnable();
                this.getView().updateView();
            }
        } else if (OperationEnum.MODIFY.getType().equals(operateKey)) {
            // 修改 显示 启用禁用 操作信息
            this.modifySetVisibleAndEnable();
        }
    }

    /**
     * 监听数据包实体字段的值被改变事件
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // Only tasktype changes are handled here; every other field goes no further than the base
        // class.
        if ("tasktype".equals(propertyName)) {
            // 任务分类修改
            this.taskTypeChange();
        }
    }

    /**
     * 确认框call back
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only the Yes answer to the confirmation raised by isUsedByPlan is handled. On No, the
        // save stays cancelled and the form stays editable.
        if (CALL_BACK_SAVE.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Blank rows are collected first and removed after the loop, because removing from
            // serviceEntries while iterating over it would disturb the iteration.
            List<DynamicObject> blankObjList = new ArrayList<>(1);
            DynamicObjectCollection serviceEntries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject serviceEntry : serviceEntries) {
                // A row counts as blank only when it has no service and its preservice is null or
                // empty; a row that holds only predecessors is kept.
                if (null == serviceEntry.get("service") && (null == serviceEntry.get("preservice") || ((MulBasedataDynamicObjectCollection) serviceEntry.get("preservice")).size() == 0)) {
                    blankObjList.add(serviceEntry);
                }
            }
            // 删除空行
            serviceEntries.removeAll(blankObjList);
            // Saves through the service helper instead of running the Save operation again, so
            // beforeDoOperation and the plan check are not triggered a second time.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            // 保存 隐藏 启用禁用 操作信息
            this.saveSetVisibleAndEnable();
            // Only the entry grid is refreshed, which is enough to show that the blank rows are
            // gone.
            this.getView().updateView("entryentity");
            this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "CheckOutTaskFormPlugin_4", "fi-fcc-formplugin", new Object[0]));
        }
    }

    /**
     * f7弹窗过滤
     *
     * @param f7
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        // Any other lookup property that reaches this method gets no extra filter.
        if (name.equals("service")) {
            this.filterService(f7);
        } else if (name.equals("preservice")) {
            this.filterPreService(f7);
        }
    }

    /**
     * 构建任务类型ComboItems, 新增页面
     */
    private void buildTaskTypeComboItems() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 确认是哪里添加过来的
        IFormView parentView = view.getParentView();
        // The parent's page cache supplies parentid, bizsystem and group. With no parent view all
        // three stay null and the root-node branch below is taken.
        String parentId = null;
        String bizSystemId = null;
        String sourceSystemId = null;
        if (null != parentView) {
            parentId = parentView.getPageCache().get("parentid");
            bizSystemId = parentView.getPageCache().get("bizsystem");
            sourceSystemId = parentView.getPageCache().get("group");
        }
        List<ComboItem> comboItems = new ArrayList<>(2);
        // Any non-null parentId, even the text "null", selects the three-item list; only the
        // copying into the model below skips that literal.
        if (null != parentId) {
            // 从结账方案跟任务集来的
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setValue(TaskTypeEnum.PROGRAM_TASK.getType());
            comboItem1.setCaption(new LocaleString(TaskTypeEnum.PROGRAM_TASK.getName()));
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue(TaskTypeEnum.MANUAL_TASKS.getType());
            comboItem2.setCaption(new LocaleString(TaskTypeEnum.MANUAL_TASKS.getName()));
            ComboItem comboItem3 = new ComboItem();
            comboItem3.setValue(TaskTypeEnum.TASK_SET.getType());
            comboItem3.setCaption(new LocaleString(TaskTypeEnum.TASK_SET.getName()));
            comboItems.add(comboItem1);
            comboItems.add(comboItem2);
            comboItems.add(comboItem3);
            if (null != parentId && !StringUtils.equals(parentId, "null")) {
                // The literal string "null" in the cache is skipped, so it is never written into
                // the field.
                model.setValue("virtualtask", parentId);
            }
            if (null != bizSystemId && !StringUtils.equals(bizSystemId, "null")) {
                model.setValue("bizsystem", bizSystemId);
            }
            if (null != sourceSystemId && !StringUtils.equals(sourceSystemId, "null")) {
                model.setValue("group", sourceSystemId);
            }
            // 默认选中程序任务
            model.setValue("tasktype", TaskTypeEnum.PROGRAM_TASK.getType());
            // Left editable so the user can switch between program task, manual task and task set.
            view.setEnable(true, new String[]{"tasktype"});
            // 默认超时时长
            model.setValue("starttime", 0);
            model.setValue("endtime", 0);
        } else {
            // 结账任务根节点 只有任务集
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(TaskTypeEnum.TASK_SET.getType());
            comboItem.setCaption(new LocaleString(TaskTypeEnum.TASK_SET.getName()));
            comboItems.add(comboItem);
            // A root node can only be a task set, so the value is fixed and the dropdown is
            // disabled below.
            model.setValue("tasktype", TaskTypeEnum.TASK_SET.getType());
            view.setVisible(false, new String[]{"advconap"});
            view.setVisible(false, new String[]{"attachmentpanelap"});
            view.setEnable(false, new String[]{"tasktype"});
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("tasktype");
        comboEdit.setComboItems(comboItems);
        // Marks this view as new so that the next afterBindData pass skips the layout logic meant
        // for loaded records.
        this.getView().getPageCache().put("isNewData", "true");
    }

    /**
     * 新增页面 隐藏 启用禁用 操作信息
     */
    private void newDataSetVisibleAndEnable() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String taskType = (String) model.getValue("tasktype");
        // A task set hides its parent link and operation info. Other types keep both but lock
        // bizsystem, which was copied from the parent.
        if (StringUtils.equals(taskType, TaskTypeEnum.TASK_SET.getType())) {
            view.setVisible(false, new String[]{"virtualtask", "operationinfo"});
        } else {
            view.setEnable(false, new String[]{"bizsystem"});
        }
        // A new record cannot be modified or disabled yet, and group and createorg are never
        // editable on this form.
        view.setVisible(false, new String[]{"bar_modify", "bar_disable"});
        view.setEnable(false, new String[]{"group", "createorg"});
    }

    /**
     * 任务类型下拉框 隐藏隐藏 启用禁用
     */
    private void taskTypeSetVisibleAndEnable() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String taskType = (String) model.getValue("tasktype");
        Object virtualTask = model.getValue("virtualtask");
        // id is the key used below to look for tasks whose virtualtask points at this record.
        Long id = (Long) model.getValue("id");

        IFormView parentView = view.getParentView();
        String isModify = null;
        if (null != parentView) {
            isModify = parentView.getPageCache().get("isModify");
        }
        String isNewData = view.getPageCache().get("isNewData");
        String parentEntity = "";
        if (null != view.getParentView()) {
            parentEntity = view.getParentView().getEntityId();
        }
        // New records stop here after the flag is removed, so the next bind pass runs the full
        // logic.
        if (null != isNewData) {
            view.getPageCache().remove("isNewData");
            return;
        }
        if (StringUtils.equals(taskType, TaskTypeEnum.TASK_SET.getType())) {
            // A task set that already has child tasks gets every property disabled except explain
            // and name. Without children, only number, group and tasktype are locked.
            boolean existsChildTask = QueryServiceHelper.exists("fcc_checkout_task", new QFilter[]{new QFilter("virtualtask.id", "=", id)});
            if (existsChildTask) {
                DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    view.setEnable(false, new String[]{name});
                }
                view.setEnable(true, new String[]{"explain", "name"});
            } else {
                view.setEnable(false, new String[]{"number", "group", "tasktype"});
            }
            view.setVisible(false, new String[]{"virtualtask", "operationinfo", "advconap", "attachmentpanelap"});
        } else if (StringUtils.equals(taskType, TaskTypeEnum.PROGRAM_TASK.getType()) || StringUtils.equals(taskType, TaskTypeEnum.MANUAL_TASKS.getType())) {
            // For program and manual tasks the dropdown is narrowed to those two types, so an
            // existing task can switch between them but can never become a task set.
            List<ComboItem> comboItems = new ArrayList<>(2);
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setValue(TaskTypeEnum.PROGRAM_TASK.getType());
            comboItem1.setCaption(new LocaleString(TaskTypeEnum.PROGRAM_TASK.getName()));
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue(TaskTypeEnum.MANUAL_TASKS.getType());
            comboItem2.setCaption(new LocaleString(TaskTypeEnum.MANUAL_TASKS.getName()));
            comboItems.add(comboItem1);
            comboItems.add(comboItem2);
            ComboEdit comboEdit = (ComboEdit) this.getControl("tasktype");
            comboEdit.setComboItems(comboItems);

            view.setEnable(false, new String[]{"number", "group", "virtualtask", "bizsystem"});
        }
        // Manual tasks hide the advanced-configuration panel, the same rule taskTypeChange
        // applies.
        if (StringUtils.equals(taskType, TaskTypeEnum.MANUAL_TASKS.getType())) {
            view.setVisible(false, new String[]{"advconap"});
        }
        if (null != virtualTask) {
            view.setVisible(true, new String[]{"virtualtask"});
        }
        // A null isModify means read mode: sections are locked, save is hidden, and modify, delete
        // and disable are offered.
        if (null == isModify) {
            view.setEnable(false, new String[]{"fs_baseinfo", "operationinfo", "advconap", "attachmentpanelap"});
            view.setVisible(false, new String[]{"bar_save"});
            view.setVisible(true, new String[]{"bar_modify", "bar_delete", "bar_disable"});
        }
        if (null != isModify) {
            view.setVisible(false, new String[]{"bar_modify", "bar_delete", "bar_disable"});
        }
        // In any mode these buttons stay hidden unless the parent form is bos_templatetreelist.
        if (!StringUtils.equals(parentEntity, "bos_templatetreelist")) {
            view.setVisible(false, new String[]{"bar_modify", "bar_delete", "bar_disable"});
        }
        view.setEnable(false, new String[]{"createorg", "group"});
        // 移除缓存
        if (null != parentView && null != isModify) {
            parentView.getPageCache().remove("isModify");
        }
    }

    /**
     * 判断当前任务是否被结账计划引用，并判断计划执行状态
     */
    private void isUsedByPlan(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        String number = (String) model.getValue("number");
        // Plan detail rows are matched by the task's number in their task entries, not by its id.
        QFilter qFilter1 = new QFilter("taskentry.tasknumber.number", "=", number);
        // 单据状态 已启用
        QFilter qFilter2 = new QFilter("plan.planstatus", "=", "B");
        DynamicObjectCollection checkOutFlowDetails = QueryServiceHelper.query("fcc_checkout_flow_detail", "plan.name", new QFilter[]{qFilter1, qFilter2});
        StringBuilder planNames = new StringBuilder();
        if (null == checkOutFlowDetails || checkOutFlowDetails.size() == 0) {
            return;
        } else {
            for (DynamicObject checkOutFlowDetail : checkOutFlowDetails) {
                String name = checkOutFlowDetail.getString("plan.name");
                // Each name is quoted and followed by "、". For example, plans P1 and P2 build
                // “P1”、“P2”、 before trimming.
                planNames.append("“").append(name).append("”").append("、");
            }
            // Drops the trailing "、" left by the loop.
            if (planNames.length() > 1) {
                planNames.deleteCharAt(planNames.length() - 1);
            }
            // The callback id CALL_BACK_SAVE ties the answer to confirmCallBack, which then does
            // the save itself.
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前任务已被结账计划“%s”引用，确认修改任务吗？", "CheckOutTaskFormPlugin_3", "fi-fcc-formplugin", new Object[0]), planNames), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_SAVE));
            // Once a referencing plan is found, the current save is always cancelled; the record
            // is written only through the Yes branch of the callback.
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * 保存 隐藏 启用禁用 操作信息
     */
    private void saveSetVisibleAndEnable() {
        // Read-only layout shared by a successful save and the save done in the confirm callback;
        // it is the reverse of modifySetVisibleAndEnable.
        IFormView view = this.getView();
        view.setVisible(true, new String[]{"bar_modify", "bar_delete", "bar_disable"});
        view.setVisible(false, new String[]{"bar_save"});
        view.setEnable(false, new String[]{"fs_baseinfo", "operationinfo", "advconap", "attachmentpanelap"});
    }

    /**
     * 修改 显示 启用禁用 操作信息
     */
    private void modifySetVisibleAndEnable() {
        // Set in the parent's cache so that the call to taskTypeSetVisibleAndEnable below takes
        // its edit branch; that method also removes the flag again.
        this.getView().getParentView().getPageCache().put("isModify", "true");

        IFormView view = this.getView();
        view.setVisible(false, new String[]{"bar_modify", "bar_delete", "bar_disable"});
        view.setVisible(true, new String[]{"bar_save"});
        view.setEnable(true, new String[]{"fs_baseinfo", "operationinfo", "advconap", "attachmentpanelap"});
        // Reapplies the type-specific locks on top of the sections unlocked above. With isModify
        // set, it hides modify, delete and disable instead of switching back to read mode.
        this.taskTypeSetVisibleAndEnable();
    }

    /**
     * 任务分类修改
     */
    private void taskTypeChange() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String taskType = (String) model.getValue("tasktype");
        // Only visibility changes here. A null or unknown type leaves the layout as it is.
        if (StringUtils.equals(taskType, TaskTypeEnum.MANUAL_TASKS.getType())) {
            view.setVisible(false, new String[]{"advconap"});
            view.setVisible(true, new String[]{"attachmentpanelap", "operationinfo"});
        } else if (StringUtils.equals(taskType, TaskTypeEnum.PROGRAM_TASK.getType())) {
            view.setVisible(true, new String[]{"advconap", "attachmentpanelap", "operationinfo"});
        } else if (StringUtils.equals(taskType, TaskTypeEnum.TASK_SET.getType())) {
            view.setVisible(false, new String[]{"advconap", "attachmentpanelap", "operationinfo"});
        }
    }

    /**
     * 服务信息字段，过滤重复服务
     */
    private void filterService(BeforeF7SelectEvent f7) {
        IDataModel model = this.getModel();
        List<Long> serviceIdList = new ArrayList<>(2);
        List<QFilter> qFilterList = new ArrayList<>(2);
        DynamicObject system = (DynamicObject) model.getValue("group");
        // With no group, 0 is used as the source-system id in the filter.
        Long systemId = 0L;
        if (null != system) {
            systemId = system.getLong("id");
        }
        DynamicObjectCollection serviceEntries = model.getEntryEntity("entryentity");
        // Collects the services already chosen in every row, including the row being edited, so
        // that each service can appear in only one row.
        for (DynamicObject serviceEntry : serviceEntries) {
            DynamicObject service = (DynamicObject) serviceEntry.get("service");
            if (null == service)
                continue;
            serviceIdList.add(service.getLong("id"));
        }
        final ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        // The two filters work together. For example, with services 11 and 12 already in the grid
        // and group id 5, only services of source system 5 other than 11 and 12 are offered.
        QFilter qFilter1 = new QFilter("id", "not in", serviceIdList);
        QFilter qFilter2 = new QFilter("srcsys.id", "=", systemId);
        qFilterList.add(qFilter1);
        qFilterList.add(qFilter2);
        showParameter.getListFilterParameter().setQFilters(qFilterList);
    }

    /**
     * 前置任务过滤，剔除自身和已环引用
     */
    private void filterPreService(BeforeF7SelectEvent f7) {
        IDataModel model = this.getModel();
        DynamicObjectCollection serviceEntries = model.getEntryEntity("entryentity");
        // 筛选排除的数据集合
        List<QFilter> qFilterList = new ArrayList<>(2);
        // 排除数据
        List<Long> serviceIdList = new ArrayList<>(2);
        // 选中数据
        List<Long> enableIdList = new ArrayList<>(2);
        // 当前服务 key 其下所有前置服务
        Map<Long, List<Long>> servicesMap = new HashMap<>(2);
        // 点击行Row
        int row = f7.getRow();
        // 当前服务
        DynamicObject currentService = (DynamicObject) model.getValue("service", row);
        // 当前服务存在
        boolean isEnable = true;
        // Candidates are the services of all other rows. From them the method removes rows that
        // already list the current service as a predecessor, and rows that HasCycleUtils reports
        // as cyclic in the predecessor graph built here.
        if (null != currentService) {
            Long currentServiceId = currentService.getLong("id");
            // 不等于当前服务 循环判断前置任务
            for (DynamicObject serviceEntry : serviceEntries) {
                // Predecessor ids of this one row, stored below under the row's own service id.
                List<Long> preIdList = new ArrayList<>(2);
                MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection) serviceEntry.get("preservice");
                DynamicObject service = (DynamicObject) serviceEntry.get("service");
                if (null == service)
                    continue;
                Long id = service.getLong("id");
                // The edited row is skipped so that a service is never offered as its own
                // predecessor.
                if (id.equals(currentServiceId))
                    continue;

                // 其他服务均可作为前置服务
                enableIdList.add(id);
                if (null == preServices)
                    continue;
                for (DynamicObject preService : preServices) {
                    // Each multi-basedata entry holds the referenced service id in fbasedataid_id.
                    preIdList.add(preService.getLong("fbasedataid_id"));
                }

                // 直接引用，排除
                if (preIdList.contains(currentServiceId))
                    serviceIdList.add(id);

                // Rows with a null preservice are left out of the map, but they are still counted
                // as candidates above.
                servicesMap.put(id, preIdList);
            }
            // 当前服务
            servicesMap.put(currentServiceId, enableIdList);
            for (DynamicObject serviceEntry : serviceEntries) {
                DynamicObject service = (DynamicObject) serviceEntry.get("service");
                if (null == service)
                    continue;
                Long id = service.getLong("id");
                if (id.equals(currentServiceId))
                    continue;
                // Each other row is checked from its own id in the combined map, and every row
                // reported as cyclic is excluded.
                if (HasCycleUtils.hasCycle(id, servicesMap)) {
                    serviceIdList.add(id);
                }
            }
        } else {
            // When the clicked row has no service there is nothing to link predecessors to.
            isEnable = false;
        }
        // 页面参数
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();

        if (!isEnable) {
            // 当前服务不存在，无可选数据
            QFilter qFilter = new QFilter("id", "=", 0L);
            // Returns before any candidate filters are built, so this single filter is all the
            // lookup gets.
            showParameter.getListFilterParameter().setFilter(qFilter);
            return;
        }
        // 排除直接引用及成环的服务
        if (null != serviceIdList && serviceIdList.size() > 0) {
            // Exclusions are subtracted from the candidate set; for example, candidates S1 and S2
            // with S1 excluded leave only S2.
            QFilter qFilter1 = new QFilter("id", "not in", serviceIdList);
            qFilterList.add(qFilter1);
        }
        if (null != enableIdList && enableIdList.size() > 0) {
            QFilter qFilter2 = new QFilter("id", "in", enableIdList);
            qFilterList.add(qFilter2);
        } else {
            // When the grid has no other service, the same id = 0 filter as the empty-row case is
            // used, so no predecessor is offered.
            QFilter qFilter2 = new QFilter("id", "=", 0L);
            qFilterList.add(qFilter2);
        }

        showParameter.getListFilterParameter().setQFilters(qFilterList);
    }
}
