/*
 * Embeds two child forms for the selected plan: the organisation progress form in container
 * progress_flex and the lagging organisation form in progress_flex2. Both get the plan object as
 * the "plan" custom parameter. If no plan is selected, neither form is shown.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 组织进度及滞后组织展示插件
 */

public class ShowLagOrgFormPlugin extends AbstractFormPlugin {

    private static final String CHECKOUT_PLAN = "checkout_plan";

    private static final String FCC_ORGPROCESS = "fcc_supervisory_orgpercen";

    private static final String FCC_ORGPROCESSLAG = "fcc_supervisory_orglag";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取检查方案
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN);

        // With no plan both containers stay empty.
        if (null == plan) {
            return;
        }

        // 创建表单参数对象
        FormShowParameter showParameter1 = new FormShowParameter();

        // 设置页面ID。
        showParameter1.setFormId(FCC_ORGPROCESS);

        // 设置打开方式,嵌入容器
        showParameter1.getOpenStyle().setShowType(ShowType.InContainer);

        // 设置目标容器key
        showParameter1.getOpenStyle().setTargetKey("progress_flex");

        // 设置检查方案
        showParameter1.setCustomParam("plan", plan);

        // 调用showForm()方法打开表单
        this.getView().showForm(showParameter1);

        // 创建表单参数对象
        FormShowParameter showParameter2 = new FormShowParameter();

        // 设置页面ID。
        showParameter2.setFormId(FCC_ORGPROCESSLAG);

        // 设置打开方式,嵌入容器
        showParameter2.getOpenStyle().setShowType(ShowType.InContainer);

        // 设置目标容器key
        showParameter2.getOpenStyle().setTargetKey("progress_flex2");

        // 设置检查方案
        showParameter2.setCustomParam("plan", plan);


        // 调用showForm()方法打开表单
        this.getView().showForm(showParameter2);
    }
}
