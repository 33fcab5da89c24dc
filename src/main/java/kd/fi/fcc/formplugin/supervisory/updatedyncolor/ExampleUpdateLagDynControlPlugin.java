/*
 * Recolours the numbered controls process_flex0 to process_flexN-1 after data binding, where N is
 * the number of level-2 fcc_org_structure rows for the checkout plan. The plan is read from the
 * parent view's model, not from this form. Unlike the plugin that reads the plan from its own
 * form, there is no extra panel update.
 */
package kd.fi.fcc.formplugin.supervisory.updatedyncolor;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExampleUpdateLagDynControlPlugin extends AbstractFormPlugin {
    private static final String CHECKOUT_PLAN = "checkout_plan";
    private static String FLEXNAME = "process_flex"; //软编码
    private static String COLOR_STR = "#f90d58";//软编码、颜色
    @Override
    public void afterBindData(EventObject e) {
        // The plugin depends on being opened under a parent form whose model has a checkout_plan
        // field.
        DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN); //获取表单的检查方案

        if(null==plan){
            return;
        }
        //获取所有二级机构集合
        QFilter qFilterPlan = new QFilter("plan.id", "=", plan.getPkValue());
        QFilter qFilterLevel = new QFilter("level", "=", 2);
        Map<Object, DynamicObject> secondOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{qFilterPlan, qFilterLevel});//固定级别的动态表单
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("fc", COLOR_STR);
        //动态表单循环设置key值
        for(int i = 0; i < secondOrgs.size(); i++) {
            // With 2 level-2 orgs, process_flex0 and process_flex1 each get the "fc" value and are
            // then refreshed.
            this.getView().updateControlMetadata(FLEXNAME+i, fieldMap);
            this.getView().updateView(FLEXNAME+i);
        }
    }
}
