/*
 * After the form's data is bound, this reads the form's checkout plan and counts the level-2 rows
 * of fcc_org_structure for that plan. It then recolours the numbered controls flex_process0 to
 * flex_processN-1, and the panel flexpanelap21, by pushing the same "fc" metadata value to each
 * control and refreshing it.
 */
package kd.fi.fcc.formplugin.supervisory.updatedyncolor;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExampleUpdateDynControlPlugin extends AbstractFormPlugin {
    private static final String CHECKOUT_PLAN = "checkout_plan";
    private static String FLEXNAME = "flex_process"; //软编码
    private static String COLOR_STR = "#f90d58";//软编码、颜色
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN); //获取表单的检查方案
        // With no plan selected nothing is queried and no control is touched, including
        // flexpanelap21.
        if(null==plan){
            return;
        }
        //获取所有二级机构集合
        QFilter qFilterPlan = new QFilter("plan.id", "=", plan.getPkValue());
        QFilter qFilterLevel = new QFilter("level", "=", 2);
        // Only the size of this map is used, so N level-2 orgs give N control keys, e.g. 3 orgs
        // give flex_process0, flex_process1 and flex_process2.
        Map<Object, DynamicObject> secondOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure",
                "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{qFilterPlan, qFilterLevel});//固定级别的动态表单
        Map<String, Object> fieldMap = new HashMap<>();
        // One map instance holding only the "fc" entry is shared by every control update below.
        fieldMap.put("fc", COLOR_STR);
        //动态表单循环设置key值
        for(int i = 0; i < secondOrgs.size(); i++) {
            this.getView().updateControlMetadata(FLEXNAME+i, fieldMap);
            // The refresh follows each metadata update so the client redraws that control with the
            // new value.
            this.getView().updateView(FLEXNAME+i);
        }
        // The panel is updated once however many orgs exist, but only when a plan was found.
        this.getView().updateControlMetadata("flexpanelap21", fieldMap);//动态表单
        this.getView().updateView("flexpanelap21");//动态表单
    }
}
