/*
 * Edits a checkout execution-user form whose account-org entry rows each hold a nested entry of
 * execution users. registerListener wires the F7 lookups and the org grid's row click.
 * beforeF7Select narrows those lookups so that a group already used by another saved bill, an org
 * already in the entry or a user already listed cannot be picked again. beforeFieldPostBack and
 * propertyChanged together keep at most one main-duty user and refuse to untick the last one. The
 * batch-select operation opens a modal user list, and closedCallBack adds the returned users to
 * every selected org row, skipping users already there.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算执行用户面板
 */
public class CheckoutExecutionUserFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * 表单ID
     */
    private final static String FormId = "fcc_checkout_execu_user";

    /**
     * 核算执行组
     */
    private final static String Checkout_Execution_Group = "checkoutexecugroup";
    /**
     * 核算组织分录
     */
    private final static String Account_org_entity = "account_org_entity";
    /**
     * 核算组织字段
     */
    private final static String Account_Org = "accountorg";
    /**
     * 执行用户分录
     */
    private final static String Execution_user_entity = "execu_user_entity";

    /**
     * 执行用户
     */
    private final static String User = "user";

    /**
     * 主责人
     */
    private final static String Main_Duty = "mainduty";

    /**
     * 批量选择用户
     */
    private final static String Batch_Select_User = "batchselectuser";

    /**
     * 用户树列表
     */
    private final static String User_F7_FormId = "bos_usertreelistf7";
    /**
     * 返回用户f7
     */
    private final static String BACK_UserF7 = "back_userf7";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control may be absent from the layout, hence the null checks; only controls that
        // exist get this plugin as their F7 listener.
        BasedataEdit groupEdit = this.getView().getControl(Checkout_Execution_Group);
        if (groupEdit != null) {
            groupEdit.addBeforeF7SelectListener(this);
        }
        UserEdit userEdit = this.getView().getControl(User);
        if (userEdit != null) {
            userEdit.addBeforeF7SelectListener(this);
        }
        OrgEdit orgEdit = this.getView().getControl(Account_Org);
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(this);
        }
        //行点击监听
        EntryGrid orgEntryGrid = this.getView().getControl(Account_org_entity);
        // Row clicks on the org grid drive which toolbar items are enabled; see entryRowClick.
        if (orgEntryGrid != null) {
            orgEntryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(Account_org_entity);
        EntryGrid entryGrid = this.getControl(Account_org_entity);
        // Selects the first org row after binding so the form opens with a current org row; with
        // no org rows, or no grid, nothing is selected.
        if (orgEntity != null && orgEntity.size() > 0 && entryGrid != null) {
            entryGrid.selectRows(0);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        IDataModel model = this.getModel();
        String name = arg.getProperty().getName();
        switch (name) {
            case Checkout_Execution_Group: {
                // An always-true filter is the base, so the id exclusion can be added only when it
                // applies.
                QFilter qFilter = QFilter.of("1=1");
                boolean ifExist = model.getDataEntity().getDataEntityState().getFromDatabase();
                // A bill loaded from the database excludes itself, so the group it already holds
                // stays selectable; a new bill has no saved row to exclude.
                if (ifExist) {
                    qFilter.and("id", "!=", model.getDataEntity().getPkValue());
                }
                // Only enabled groups are offered.
                QFilter groupQFilter = new QFilter("enable", "=", "1");
                //取已配置的核算执行组
                DynamicObjectCollection bills = QueryServiceHelper.query(FormId, Checkout_Execution_Group,
                        new QFilter[]{qFilter});
                // Collects the groups held by every other saved bill of this form. For example, if
                // other bills hold groups 5 and 7, the lookup shows only enabled groups other than
                // 5 and 7. The not-in condition is added only when at least one id was found.
                Set<Long> groupIds = bills.stream().map(o -> o.getLong(Checkout_Execution_Group)).collect(Collectors.toSet());
                if (groupIds.size() > 0) {
                    groupQFilter.and("id", "not in", groupIds);
                }
                arg.getCustomQFilters().add(groupQFilter);
                break;
            }
            case Account_Org: {
                DynamicObjectCollection accountOrgEntity = model.getEntryEntity(Account_org_entity);
                // Org ids already in the entry are excluded, skipping rows whose org is still
                // empty, so the lookup never offers an org that is already listed.
                List<Object> accountOrgIds = accountOrgEntity.stream().filter(o -> o.getDynamicObject(Account_Org) != null).map(o -> o.getDynamicObject(Account_Org).getPkValue()).collect(Collectors.toList());
                if (accountOrgIds.size() > 0) {
                    QFilter orgQFilter = new QFilter("id", "not in", accountOrgIds);
                    arg.getCustomQFilters().add(orgQFilter);
                }
                break;
            }
            case User: {
                DynamicObjectCollection userEntity = model.getEntryEntity(Execution_user_entity);
                // Users already in the execution-user entry are excluded the same way, with empty
                // rows skipped.
                List<Object> userIds = userEntity.stream().filter(o -> o.getDynamicObject(User) != null).map(o -> o.getDynamicObject(User).getPkValue()).collect(Collectors.toList());
                if (userIds.size() > 0) {
                    QFilter userQFilter = new QFilter("id", "not in", userIds);
                    arg.getCustomQFilters().add(userQFilter);
                }
                break;
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String property = e.getKey();
        Object newValue = e.getValue();
        int rowIndex = e.getRowIndex();
        // 校验主责人
        if (StringUtils.equals(property, Main_Duty) && !Boolean.parseBoolean(newValue.toString())) {
            // Runs only when main duty is being unticked; Boolean.parseBoolean treats anything
            // other than "true" (ignoring case) as false.
            boolean hasMainDuty = false;

            DynamicObjectCollection userEntity = this.getModel().getEntryEntity(Execution_user_entity);
            // Scans every row except the edited one. For example, with rows 0 to 2 and row 1 being
            // unticked, the untick is allowed only if row 0 or row 2 still has main duty.
            for (int i = 0; i < userEntity.size(); i++) {
                DynamicObject rowObject = userEntity.get(i);
                //检查其它行是否已有主责人
                if (i != rowIndex && rowObject.getBoolean(Main_Duty)) {
                    hasMainDuty = true;
                }
            }
            if (!hasMainDuty) {
                // Cancelling keeps the old value in the model, and updateView redraws the entry
                // from the model so the client shows the tick again.
                e.setCancel(true);
                this.getView().updateView(Execution_user_entity);
                this.getView().showTipNotification(ResManager.loadKDString("必须有主责人，请选择。",
                        "CheckoutExecutionUserFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(name, Main_Duty)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection userEntity = this.getModel().getEntryEntity(Execution_user_entity);
            // Ticking a row sets every other row to false. Any change event those false values
            // raise skips this branch, so the clearing does not repeat.
            if (newValue != null && Boolean.parseBoolean(newValue.toString())) {
                //选中某行后，其它行置为false
                for (int i = 0; i < userEntity.size(); i++) {
                    if (i != rowIndex) {
                        this.getModel().setValue(Main_Duty, false, i);
                    }
                }
            }

        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        //如果源是核算组织分录，修改按钮状态
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // The key is matched with contains, so any source control whose key includes the org entry
        // key triggers the update.
        if (key.contains(Account_org_entity)) {
            EntryGrid entryGrid = this.getControl(Account_org_entity);
            if (entryGrid != null) {
                // Adding or deleting user rows and editing the user entry need exactly one
                // selected org row, while batch selection needs at least one. For example, two
                // selected rows enable only batchselectuser.
                int[] selectRows = entryGrid.getSelectRows();
                this.getView().setEnable(selectRows.length == 1,new String[]{"tb_subnew","tb_subdel"});
                this.getView().setEnable(selectRows.length > 0,new String[]{Batch_Select_User});
                this.getView().setEnable(selectRows.length == 1,new String[]{Execution_user_entity});
            }
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        if (key.equals(Batch_Select_User)) {
            EntryGrid entryGrid = this.getControl(Account_org_entity);
            // 至少选择一行
            int[] selectRows = entryGrid.getSelectRows();
            // With no org row selected, the method returns after the tip and the user list is not
            // opened.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","CheckoutExecutionUserFormPlugin_2", "fi-fcc-formplugin", new Object[0]));
                return;
            }
            //弹出用户f7
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true);
            // A multi-select bos_user list is shown through the user tree list form; its result
            // comes back to closedCallBack tagged with BACK_UserF7.
            parameter.setFormId(User_F7_FormId);
            parameter.setCloseCallBack(new CloseCallBack(this,BACK_UserF7));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A null return leaves the entries unchanged.
        if (returnData == null){
            return;
        }
        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId,BACK_UserF7)){
            ListSelectedRowCollection selectedUsers = (ListSelectedRowCollection)returnData;
            // Primary keys of the picked users; an empty pick ends here without changes.
            List<Object> returnUserIds = selectedUsers.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if (returnUserIds.size() == 0 ){
                return;
            }
            // All picked users are loaded once and reused for every selected org row.
            DynamicObject[] users = BusinessDataServiceHelper.load(returnUserIds.toArray(), EntityMetadataCache.getDataEntityType("bos_user"));
            EntryGrid entryGrid = this.getControl(Account_org_entity);
            // The org selection is read again here rather than carried over from
            // beforeDoOperation.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(Account_org_entity);
            //分别为核算组织分录增加选择的用户，核算组织下已有的用户不重复增加
            for (int selectRow : selectRows) {
                DynamicObject orgRowObject = orgEntity.get(selectRow);
                DynamicObjectCollection userEntity = orgRowObject.getDynamicObjectCollection(Execution_user_entity);
                DynamicObjectType userRowType = userEntity.getDynamicObjectType();
                // Each org row starts from a fresh copy of the picked ids, so removing one row's
                // existing users does not affect the next row. For example, picking {1,2,3} for a
                // row that holds {2} adds 1 and 3, while a row holding none gets all three.
                List<Object> selectUserIds = new ArrayList<>(returnUserIds);
                List<Object> userIds = userEntity.stream().filter(o -> o.getDynamicObject(User) != null).map(o -> o.getDynamicObject(User).getPkValue()).collect(Collectors.toList());
                if (userIds.size() > 0) {
                    selectUserIds.removeAll(userIds);
                }
                List<DynamicObject> addUsers = Arrays.stream(users).filter(o -> selectUserIds.contains(o.getPkValue())).collect(Collectors.toList());
                addUsers.forEach(user->{
                    // New user rows are built from the nested collection's own type and appended
                    // directly to the org row's data object, not through model row-insert calls.
                    DynamicObject newUserEntity = new DynamicObject(userRowType);
                    newUserEntity.set(User,user);
                    userEntity.add(newUserEntity);
                });
            }
            // Because the rows were added to the data objects directly, the entry cache is updated
            // and the org grid redrawn so the model and client both see them.
            this.getModel().updateEntryCache(orgEntity);
            this.getView().updateView(Account_org_entity);
            // After the redraw, only the first of the previously selected org rows is selected
            // again.
            entryGrid.selectRows(selectRows[0]);
        }
    }
}
