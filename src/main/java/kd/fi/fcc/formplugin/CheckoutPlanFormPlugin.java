/*
 * Backs the checkout plan edit form, with a special path for copy-based creation. When opened with
 * the "iscopy" custom parameter, the "method" field is locked. When opened with both "sourcePk"
 * and "afterCopyConfirm", afterCopyData copies them into the page cache, and a later save is
 * intercepted: the entity is serialized into the parent view's page cache instead of being saved.
 * Other saves get the form's operation status as an option variable, and a successful copy save
 * merges the operation's message variables into a confirm box on the parent. Property changes
 * clear the dependent date fields when "method" changes and undo start-date edits in edit status.
 */
package kd.fi.fcc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 结账计划表单插件
 */
public class CheckoutPlanFormPlugin extends AbstractFormPlugin {


    /**
     * Same text as the key written in afterCopyData, so reads through this constant see the value
     * cached there.
     */
    private final static String PARAM_AFTER_CONFIRM = "afterCopyConfirm";

    private static final Log logger = LogFactory.getLog(CheckoutPlanFormPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addItemClickListeners("");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean isCopy = formShowParameter.getCustomParam("iscopy");

        // 复制新增时方式字段置灰
        if (isCopy != null && isCopy) {
            // Runs before binding, so the field is already disabled when the copied data first
            // appears.
            this.getView().setEnable(Boolean.FALSE,"method");
        }

        // 设置时间控件最小时间
        DateRangeEdit dateRangeEdit = this.getControl("daterange");
        // The range picker cannot offer days before today.
        dateRangeEdit.setMinDate(DateUtils.getCurrentDate());
    }

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // Both values must be present, or neither is cached and the next save follows the normal
        // branch in beforeDoOperation.
        if (params.get("sourcePk") != null && params.get("afterCopyConfirm") != null) {
            // Kept in the page cache because beforeDoOperation and afterDoOperation run as later
            // events and read the flag from there.
            this.getPageCache().put("sourcePk", params.get("sourcePk").toString());
            this.getPageCache().put("afterCopyConfirm", params.get("afterCopyConfirm").toString());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey)) {
            // A non-empty afterCopyConfirm in the cache means this copy should be handed back to
            // the parent instead of being persisted.
            if (!StringUtils.isEmpty(this.getPageCache().get(PARAM_AFTER_CONFIRM))) {
                // Cancelling stops the save operation itself; the data reaches the parent only
                // through the serialized JSON below.
                args.setCancel(true);
                DynamicObject modelData = this.getModel().getDataEntity();
                // 将数据序列化
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(this.getModel().getDataEntityType());
                // Non-database properties are serialized too, so the parent receives the full
                // in-memory entity and not only its stored fields.
                binder.setOnlyDbProperty(false);
                DcJsonSerializer serializer = new DcJsonSerializer(binder);
                // The parent reads the JSON from its own page cache under "modeldata"; the
                // "copyclose" return value tells it which case produced the close.
                this.getView().getParentView().getPageCache().put("modeldata", serializer.serializeToString(modelData, null));
                this.getView().getParentView().setReturnData("copyclose");
                // Clearing the changed flag before close keeps the edited-but-unsaved state from
                // blocking or prompting the close.
                this.getView().getModel().setDataChanged(false);
                this.getView().close();
                // 调用刷新按钮页面加载
                this.getView().getParentView().invokeOperation("refresh");
                // 触发父页面事件
                this.getView().sendFormAction(this.getView().getParentView());
            }else {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                OperationStatus status = formShowParameter.getStatus();
                // The enum name, for example "EDIT", travels with the save so the operation can
                // tell a new record from an edited one.
                source.getOption().setVariableValue("OperationStatus", status.name());
            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        FormOperate source = (FormOperate) args.getSource();
        // 获取操作的附加参数
        OperateOption option = source.getOption();

        if ("save".equals(operateKey)) {
            // A failed save returns early, so the copy cache keys stay in place for the next
            // attempt.
            if (!args.getOperationResult().isSuccess()) {
                return;
            }

            String tipMessage = "";

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Boolean iscopy = formShowParameter.getCustomParam("iscopy");
            if (iscopy != null && iscopy) {
                // Clearing the flag means any later save from this view takes the normal branch in
                // beforeDoOperation.
                this.getPageCache().remove(PARAM_AFTER_CONFIRM);
                this.getPageCache().remove("sourcePk");
                // 复制新增时汇总操作返回的提示信息
                if (option.containsVariable("deleteTaskMessage")) {
                    // The two messages are joined with no separator, e.g. "A" and "B" give "AB";
                    // when neither variable is set, no confirm is shown.
                    tipMessage += option.getVariableValue("deleteTaskMessage");
                }
                if (option.containsVariable("changeViewMessage")) {
                    tipMessage += option.getVariableValue("changeViewMessage");
                }
                if(StringUtils.isNotEmpty(tipMessage)){
                    showCustomConfirm(tipMessage);
                }
            }
        }
    }

    /**
     * 保存成功后的提示信息确认
     */
    private void showCustomConfirm(String message) {
        // The title embeds the record's "number" value into the localized "saved successfully"
        // text; the joined operation messages become the detail text.
        String msg = String.format(ResManager.loadKDString("“%1$s”保存成功。", "CheckoutPlanFormPlugin_0", "fi-fcc-formplugin", new Object[0]), getModel().getValue("number"));
        MessageBoxOptions options = MessageBoxOptions.OK;
        ConfirmTypes confirmTypes = ConfirmTypes.Save;
        Map<Integer, String> btnNameMaps = new HashMap<>();

        // Only the button keyed 2 is relabelled, to an acknowledgement caption.
        btnNameMaps.put(2, ResManager.loadKDString("我知道了", "CheckoutPlanFormPlugin_3", "fi-fcc-formplugin", new Object[0]));
        // 在父页面显示确认框
        this.getView().getParentView().showConfirm(msg, message, options, confirmTypes, null, btnNameMaps, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        ChangeData[] changeSet = event.getChangeSet();
        String name = event.getProperty().getName();

        if ("method".equals(name)) {
            // 变化方式时 清空结账月、开始日期、结束日期
            this.getModel().setValue("month", null);
            this.getModel().setValue("startdate", null);
            this.getModel().setValue("enddate", null);

        }  else if ("startdate".equals(name)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            // 仅修改状态有效
            if (OperationStatus.EDIT.equals(status)) {
                // The setValue below fires propertyChanged again for startdate; this flag makes
                // that second call return and remove the flag, instead of reverting again in a
                // loop.
                if (StringUtils.isNotEmpty(this.getPageCache().get("startDateEditCache"))) {
                    this.getPageCache().remove("startDateEditCache");
                    return;
                }
                this.getPageCache().put("startDateEditCache", "true");
                // Restores the value held before this change and reads only the first entry of the
                // change set.
                this.getModel().setValue("startdate", changeSet[0].getOldValue());
                this.getView().showTipNotification(ResManager.loadKDString("日结计划的开始日期不允许修改。", "CheckoutPlanFormPlugin_4", "fi-fcc-formplugin", new Object[0]));
            }
        }

    }
}
