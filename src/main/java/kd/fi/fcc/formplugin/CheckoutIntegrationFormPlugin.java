/*
 * Drives the edit form for checkout integration points by deciding which fields and toolbar
 * buttons are editable or visible, and by filling dependent fields when the source system,
 * business cloud, service API type or service type changes. The form's mode is carried in
 * page-cache flags: afterCreateNewData puts a new flag in this view's cache, while modify and copy
 * flags are read from the parent view's cache, and each flag is removed once afterBindData or
 * modifySetVisibleAndEnable has used it. The modify operation is gated in beforeDoOperation:
 * preset records are refused, and enabled records raise a confirm whose Yes answer runs disable
 * and then modify. An application parameter decides whether integration cloud is on; when it is
 * off the source system is locked, and when it is on a source system flagged isisc fills and locks
 * the API service fields. Imports that override an enabled record, or that pair an application
 * with a different business cloud, are cancelled.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.OperationEnum;
import kd.fi.fcc.common.enums.ServiceApiType;

/**
 * description : 结账集成点维护插件
 */
public class CheckoutIntegrationFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Callback id passed to showConfirm in isModifyCheck and matched case-insensitively in
     * confirmCallBack, so the two must stay the same string.
     */
    private static final String CALL_BACK_MODIFY = "modifyTaskCallBack";
    /**
     * 新增标识
     */
    private static final String CACHE_IS_NEW = "isNewData";
    /**
     * 修改标识
     */
    private static final String CACHE_IS_MODIFY = "isModify";
    /**
     * 复制标识
     */
    private static final String CACHE_IS_COPY = "isCopy";
    /**
     * 业务云参数
     */
    private static final String PARAM_INTEGRATION_CLOUD = "integrationcloud";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin registers itself as the F7 listener on bizapp so that beforeF7Select can
        // limit the lookup to applications of the chosen business cloud.
        BasedataEdit bizAppEdit = this.getView().getControl("bizapp");
        bizAppEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The new flag stored by newDataSetVisibleAndEnable is what afterBindData looks for to
        // skip its view-mode locking.
        super.afterCreateNewData(e);
        // 新增集成点
        this.newDataSetVisibleAndEnable();
        //是否启用业务云
        this.isEnableIntegrationCloud();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 绑定数据
        this.bindDataSetVisibleAndEnable();
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Re-applies the integration cloud rule so a copied record also gets the source system
        // forced and locked when the parameter is false.
        super.afterCopyData(e);
        //是否启用业务云
        this.isEnableIntegrationCloud();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //修改集成点
        if (args.getSource() instanceof Modify) {
            this.isModifyCheck(args);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        if (name.equals("bizapp")) {
            //过滤业务应用
            this.filterBizApp(f7);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        //保存集成点
        if (OperationEnum.SAVE.getType().equals(operateKey)) {
            // Only a successful save locks the basic-info fields; a failed save leaves them
            // editable so the user can correct the data.
            if (args.getOperationResult().isSuccess()) {
                this.saveSetVisibleAndEnable();
            }
        } else if (OperationEnum.MODIFY.getType().equals(operateKey)) {
            //修改集成点
            this.modifySetVisibleAndEnable();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Disable runs before modify because isModifyCheck cancels modify while enable is still
        // "1"; any other answer leaves the record and the form unchanged.
        if (CALL_BACK_MODIFY.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getView().invokeOperation("disable");
            this.getView().invokeOperation("modify");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes each watched field to its handler; changes to other fields are ignored here.
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "srcsys")) {
            //来源系统
            this.sourceSysChange(e);
        } else if (StringUtils.equals(name, "bizcloud")) {
            //业务云
            this.bizCloudChange(e);
        } else if (StringUtils.equals(name, "serviceapitype")) {
            //服务接口类型
            this.serviceApiTypeChange(e);
        } else if (StringUtils.equals(name, "servicetype")) {
            //服务类型
            this.serviceTypeChange(e);
        }
    }

    /**
     * 新增集成点
     */
    private void newDataSetVisibleAndEnable() {
        // New records hide the modify button and keep bizapp disabled until bizCloudChange enables
        // it once a business cloud is picked.
        IFormView view = this.getView();
        //隐藏修改按钮
        view.setVisible(false, new String[]{"bar_modify"});
        //业务应用
        view.setEnable(false, "bizapp");
        //标识
        this.getView().getPageCache().put(CACHE_IS_NEW, "true");
    }

    /**
     * 是否启用业务云
     */
    private void isEnableIntegrationCloud() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //是否启用
        AppParam param = new AppParam("44W6RTUA4SKG", RequestContext.get().getOrgId());
        Object integrationCloud = SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_INTEGRATION_CLOUD);
        // Only an explicit false forces the source system; a missing (null) parameter or true
        // leaves the field as it is.
        if (null != integrationCloud && !(Boolean) integrationCloud) {
            //来源系统【金蝶云星空】
            QFilter filter = new QFilter("number", "=", "KDIERP");
            DynamicObject sourceSys = BusinessDataServiceHelper.loadSingleFromCache("fcc_sourcesys", "id", new QFilter[]{filter});
            // If no source system with number "KDIERP" exists, nothing is set and the field stays
            // editable.
            if (null == sourceSys) {
                return;
            }
            model.setValue("srcsys", sourceSys.getLong("id"));
            view.setEnable(false, new String[]{"srcsys"});
        }
    }

    /**
     * 绑定数据
     */
    private void bindDataSetVisibleAndEnable() {
        // Picks the form's mode in a fixed order: new, then copy, then modify, and otherwise
        // read-only viewing. The hiding of serviceapitype and isvid happens before that choice, so
        // it applies in every mode.
        IFormView view = this.getView();
        //获取当前模型
        IDataModel model = this.getModel();
        //是否新增任务
        String isNewData = view.getPageCache().get(CACHE_IS_NEW);
        //获取父级页面
        IFormView parentView = view.getParentView();

        // 渐进默认隐藏API
        view.setVisible(false, "serviceapitype");
        //服务类型
        String serviceType = (String) model.getValue("servicetype");
        // isvid only applies to service type "2"; for any other type it is hidden and cleared, the
        // same rule serviceTypeChange applies on edit.
        if (!StringUtils.equals("2", serviceType)) {
            //接口类型
            view.setVisible(false, "isvid");
            model.setValue("isvid", null);
        }

        String isModify = null;
        String isCopy = null;
        if (null != parentView) {
            //获取修改复制标识
            isModify = parentView.getPageCache().get(CACHE_IS_MODIFY);
            isCopy = parentView.getPageCache().get(CACHE_IS_COPY);
        }
        // The new flag is removed so that a later bind of this page is not treated as a new record
        // again.
        if (null != isNewData) {
            //新增时移除新增标识
            view.getPageCache().remove(CACHE_IS_NEW);
            return;
        } else if (null != isCopy) {
            //隐藏修改按钮
            view.setVisible(false, new String[]{"bar_modify"});
            // The copy flag lives in the parent's cache, so it is cleared there and only the first
            // bind after a copy sees it.
            if (null != parentView) {
                //复制完成后移除复制标识
                parentView.getPageCache().remove(CACHE_IS_COPY);
            }
            return;
        } else if (null != isModify) {
            //只有修改标识时表单加载时显示保存按钮
            this.modifySetVisibleAndEnable();
            return;
        }

        //查看
        view.setEnable(false, "fs_baseinfo", "advconap");//基本信息分组不可编辑
        // 隐藏保存按钮
        view.setVisible(false, "bar_save");
        // View mode: fields are locked and save is hidden. When the parent is neither the same
        // entity nor "bos_list", modify is hidden too, so a form opened from a list can still be
        // switched to editing.
        String parentEntityId = null == parentView ? null : parentView.getEntityId();
        String entityId = view.getEntityId();
        if (!StringUtils.equals(parentEntityId, entityId) && !StringUtils.equals("bos_list", parentEntityId)) {
            view.setVisible(false, new String[]{"bar_save", "bar_modify"});
        }
    }

    /**
     * 过滤业务应用
     */
    private void filterBizApp(BeforeF7SelectEvent f7) {
        // With no business cloud, the list filter is id "0" and the tree filter stays empty. With
        // a cloud, the list keeps applications of that cloud's number with deploystatus "2" and
        // type "0", and the tree shows only that cloud's id.
        IDataModel model = this.getModel();
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<QFilter> treeQFilterList = new ArrayList<>(2);
        //业务云
        DynamicObject bizCloud = (DynamicObject) model.getValue("bizcloud");
        if (null == bizCloud) {
            QFilter qFilter = new QFilter("id", "=", "0");
            qFilterList.add(qFilter);
        } else {
            String number = bizCloud.getString("number");
            String id = bizCloud.getString("id");
            QFilter qFilter1 = new QFilter("bizcloud.number", "=", number);
            QFilter qFilter2 = new QFilter("deploystatus", "=", "2");
            QFilter qFilter3 = new QFilter("type", "=", "0");
            QFilter treeQFilter = new QFilter("id", "=", id);
            qFilterList.add(qFilter1);
            qFilterList.add(qFilter2);
            qFilterList.add(qFilter3);
            treeQFilterList.add(treeQFilter);
        }
        //设置过滤条件
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        showParameter.getTreeFilterParameter().setQFilters(treeQFilterList);
        showParameter.getListFilterParameter().setQFilters(qFilterList);
    }

    /**
     * 修改集成点
     */
    private void isModifyCheck(BeforeDoOperationEventArgs args) {
        //获取当前模型
        IDataModel model = this.getModel();
        //启用状态
        String enable = (String) model.getValue("enable");
        //系统预置
        Boolean sysInitialize = (Boolean) model.getValue("sysinitialize");
        // Preset records cancel the operation at once, and the enable check below is not reached.
        if (sysInitialize) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("系统预置数据不可修改。", "CheckoutIntegrationFormPlugin_1", "fi-fcc-formplugin")));
            args.setCancel(Boolean.TRUE);
            return;
        }
        // Enabled ("1") records cancel this modify and ask for confirmation; confirmCallBack
        // reissues it after disabling. Any other enable value lets modify go ahead.
        if (StringUtils.equals("1", enable)) {
            this.getView().showConfirm(ResManager.loadKDString("结账集成服务禁用后才能修改，确定要禁用吗？",
                    "CheckoutIntegrationFormPlugin_2", "fi-fcc-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_MODIFY));
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Runs only after a successful save: basic info is locked again and the toolbar switches from
     * save to modify.
     */
    private void saveSetVisibleAndEnable() {
        IFormView view = this.getView();
        //保存后所有控制基本设置都不可编辑
        view.setEnable(false, "fs_baseinfo", "advconap");
        //隐藏保存按钮
        view.setVisible(false, new String[]{"bar_save"});
        //显示修改按钮
        view.setVisible(true, new String[]{"bar_modify"});
    }

    /**
     * Reopens the basic-info groups for editing but keeps number locked, because the code
     * identifies the record.
     */
    private void modifySetVisibleAndEnable() {
        IFormView view = this.getView();
        view.setEnable(true, "fs_baseinfo", "advconap");
        //编码不可编辑
        view.setEnable(false, "number");
        //显示保存按钮
        view.setVisible(true, new String[]{"bar_save"});
        //隐藏修改按钮
        view.setVisible(false, new String[]{"bar_modify"});
        //获取当前模型
        IDataModel model = this.getModel();
        //来源系统
        DynamicObject sourceSys = (DynamicObject) model.getValue("srcsys");
        //是否启用
        AppParam param = new AppParam("44W6RTUA4SKG", RequestContext.get().getOrgId());
        //获取业务云参数
        Object integrationCloud = SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_INTEGRATION_CLOUD);
        String number = sourceSys.getString("number");
        // Applies the same lock as isEnableIntegrationCloud when the parameter is false, but keeps
        // the stored source system value.
        if (null != integrationCloud && !(Boolean) integrationCloud) {
            view.setEnable(false, new String[]{"srcsys"});
        }
        String isIsc = sourceSys.getString("isisc");
        // Uses the same test as sourceSysChange. With integration cloud on, a source system
        // numbered other than "KDIERP" and isisc "1", the API service fields stay fixed and
        // serviceapitype is shown.
        if (null != integrationCloud && (Boolean) integrationCloud && !StringUtils.equals(number, "KDIERP") && StringUtils.equals("1", isIsc)) {
            // 进阶显示API
            view.setVisible(true, "serviceapitype");
            //控制服务类型、业务云、业务应用、服务接口、服务方法的编辑
            view.setEnable(false, "servicetype", "bizcloud", "bizapp", "serviceinterface", "servicemethod");
        }
        //获取父级页面
        IFormView parentView = view.getParentView();
        // The modify flag is cleared in the parent's cache so that only one bind uses it.
        if (null != parentView) {
            parentView.getPageCache().remove(CACHE_IS_MODIFY);
        }
    }

    /**
     * 来源系统字段值改变
     */
    private void sourceSysChange(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //获取改变值
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, so a single-value change is assumed.
        ChangeData changeData = changeSet[0];
        DynamicObject sourceSys = (DynamicObject) changeData.getNewValue();
        // Clearing the source system changes nothing else on the form.
        if (null == sourceSys) {
            return;
        }
        //是否启用
        AppParam param = new AppParam("44W6RTUA4SKG", RequestContext.get().getOrgId());
        Object integrationCloud = SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_INTEGRATION_CLOUD);
        String number = sourceSys.getString("number");
        String isIsc = sourceSys.getString("isisc");
        // Example: parameter true, source number "SAP", isisc "1" gives serviceapitype API and
        // servicetype "1", bizcloud EIP and bizapp iscb looked up by number, and interface and
        // method from ServiceApiType.API, all locked. A "KDIERP" source skips this branch.
        if (null != integrationCloud && (Boolean) integrationCloud && !StringUtils.equals(number, "KDIERP") && StringUtils.equals("1", isIsc)) {
            //获取业务云
            QFilter bizCloudFilter = new QFilter("number", "=", "EIP");
            DynamicObject bizCloud = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud", "id", new QFilter[]{bizCloudFilter});
            //获取业务应用
            QFilter bizAppFilter = new QFilter("number", "=", "iscb");
            DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "id", new QFilter[]{bizAppFilter});
            //服务接口类型
            model.setValue("serviceapitype", ServiceApiType.API.getType());
            //服务类型
            model.setValue("servicetype", "1");
            model.setValue("bizcloud", bizCloud.getString("id"));
            model.setValue("bizapp", bizApp.getString("id"));
            model.setValue("serviceinterface", ServiceApiType.API.getsInterface());
            model.setValue("servicemethod", ServiceApiType.API.getsMethod());
            // 进阶显示API
            view.setVisible(true, "serviceapitype");
            // 控制服务类型、业务云、业务应用、服务接口、服务方法的编辑
            view.setEnable(false, "servicetype", "bizcloud", "bizapp", "serviceinterface", "servicemethod");
        } else if (null != integrationCloud && (Boolean) integrationCloud && StringUtils.equals("0", isIsc)) {
            // With an isisc "0" source, the service fields are cleared and unlocked only when
            // serviceinterface is "IscApicService"; values entered by hand for other interfaces
            // are kept.
            String serviceInterface = (String) model.getValue("serviceinterface");
            if (StringUtils.equals("IscApicService", serviceInterface)) {
                //服务类型
                model.setValue("servicetype", null);
                //业务云
                model.setValue("bizcloud", null);
                //业务应用
                model.setValue("bizapp", null);
                //服务接口
                model.setValue("serviceinterface", null);
                //服务方法
                model.setValue("servicemethod", null);
                // 渐进默认隐藏API
                view.setVisible(false, "serviceapitype");
                // 控制服务类型、业务云、业务应用、服务接口、服务方法的编辑
                view.setEnable(true, "servicetype", "bizcloud", "bizapp", "serviceinterface", "servicemethod");
            }
        } else {
            // 渐进默认隐藏API
            view.setVisible(false, "serviceapitype");
        }
    }

    /**
     * 业务云字段值改变
     */
    private void bizCloudChange(PropertyChangedArgs e) {
        // bizapp is always cleared because the previous application may not belong to the new
        // cloud. It is editable only while a cloud is selected.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        //获取改变值
        Object newValue = changeSet[0].getNewValue();
        if (null == newValue) {
            //未选业务云时业务应用不可编辑
            view.setEnable(false, new String[]{"bizapp"});
        } else {
            view.setEnable(true, new String[]{"bizapp"});
        }
        model.setValue("bizapp", null);
    }

    /**
     * 服务接口类型改变
     */
    private void serviceApiTypeChange(PropertyChangedArgs e) {
        // A blank type leaves serviceinterface and servicemethod as they are; otherwise both come
        // from the ServiceApiType entry for that code.
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        //改变值
        String type = (String) changeSet[0].getNewValue();
        if (StringUtils.isNotBlank(type)) {
            //获取服务接口、服务方法
            model.setValue("serviceinterface", ServiceApiType.getType(type).getsInterface());
            model.setValue("servicemethod", ServiceApiType.getType(type).getsMethod());
        }
    }

    /**
     * 服务类型改变
     */
    private void serviceTypeChange(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        //改变值
        String type = (String) changeSet[0].getNewValue();
        // Only service type "2" shows isvid; every other value, including null, hides it and
        // clears its value.
        if (StringUtils.equals(type, "2")) {
            view.setVisible(true, "isvid");
        } else {
            view.setVisible(false, "isvid");
            model.setValue("isvid", null);
        }
    }

    /**
     * Only calls the base class; no import setup is added.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }


    /**
     * Only calls the base class.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Runs per imported row. The two override modes load the stored record by primary key, and
        // when it exists with enable other than "0" the row is cancelled. Plain imports and keys
        // with no stored record skip this check.
        super.afterImportData(e);
        IDataModel model = this.getModel();
        // 拿到覆盖和全部数据覆盖
        Map<String, Object> option = e.getOption();
        String importtype = (String) option.get("importtype");
        if ("override".equals(importtype) || "overridenew".equals(importtype)) {
            Object pkValue = model.getDataEntity().getPkValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "fcc_checkout_integration");
            if (dynamicObject != null) {
                // 覆盖时要启用状态需要修改为禁用
                String value = dynamicObject.getString("enable");
                if (!"0".equals(value)) {
                    e.addCancelMessage(0, -1, ResManager.loadKDString("结账集成服务状态必须是禁用才能修改。",
                            "CheckoutIntegrationFormPlugin_3", "fi-fcc-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
        }
        // 判断业务应用必须属于业务云下面
        DynamicObject bizApp = (DynamicObject) model.getValue("bizapp");
        DynamicObject bizCloud = (DynamicObject) model.getValue("bizcloud");
        // The check runs only when both bizapp and bizcloud are set. The stored application's
        // bizcloud id must equal the row's cloud id; for example, an app stored under cloud 100
        // imported with cloud 200 cancels the row, naming both.
        if (bizApp != null && bizCloud != null) {
            String bizCloudId = bizCloud.getString("id");
            DynamicObject bizAppDynamic = BusinessDataServiceHelper.loadSingleFromCache(bizApp.getPkValue(), "bos_devportal_bizapp");
            if (!bizAppDynamic.getString(FCCField.id_("bizcloud")).equals(bizCloudId)) {
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("业务应用“%1$s”不属于业务云“%2$s”，请检查修改。", "CheckoutIntegrationFormPlugin_4", "fi-fcc-formplugin"),
                        bizApp.getString("name"), bizCloud.getString("name")));
                e.setCancel(true);
                return;
            }
        }
    }


    /**
     * Only calls the base class; base data lookup during import is left unchanged.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
    }

}
