/*
 * Form logic for the fcc_checkout_user member record. The business-system picker excludes systems
 * whose masterid is already chosen in any row of the fcc_checkout_members entry, and the member
 * picker is forced to single selection. On new data it derives a default accounting org from the
 * current user's main org and the org structure. Before import it rejects a row whose org already
 * has a fcc_checkout_user record.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 核算管理-核算成员表单插件
 */

public class CheckOutMemberFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(CheckOutMemberFormPlugin.class);
    private static final String ENTITY = "fcc_checkout_user";              //核算成员实体

    private static final String BUSINESS_SYSTEM_ID = "businesssystem";      //业务系统ID
    private static final String ORG = "org";      //组织
    private static final String MEMBERID = "member";                        //成员ID

    private static final String SUB_ENTITY = "fcc_checkout_members";        // 核算成员子分录实体标识名称

    private static final String FCC_BIZSYSTEM_ID = "masterid";              //业务系统

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit) this.getView().getControl(BUSINESS_SYSTEM_ID)).addBeforeF7SelectListener(this);
        ((UserEdit) this.getView().getControl(MEMBERID)).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f) {
        IDataModel model = this.getModel();
        //过滤分录中已选择的业务系统
        if (f.getProperty().getName().equals("businesssystem")) {
            DynamicObjectCollection memberEntries = model.getEntryEntity("fcc_checkout_members");
            // Rows with no business system yield null here; the next line drops them before
            // collecting the masterid values.
            List<DynamicObject> bizSystems = memberEntries.stream().map(r -> r.getDynamicObject("businesssystem")).collect(Collectors.toList());
            List<Object> ids = bizSystems.stream().filter(r -> r != null).map(r -> r.get("masterid")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("masterid", "not in", ids);
            f.getCustomQFilters().add(qFilter);
        }
        if (f.getProperty().getName().equals("member")){
            // 成员只允许单选
            ListShowParameter listShowParameter = (ListShowParameter) f.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置核算组织默认为当前用户所属组织
        long currUserId = UserServiceHelper.getCurrentUserId();
        // A main org of 0 only raises the tip below; processing continues with orgId 0.
        long orgId = UserServiceHelper.getUserMainOrgId(currUserId);
        //当前用户如果没有组织
        if (orgId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户未分配组织。", "CheckOutMemberFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
        }

        // 设置核算组织的值
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        // inOrgId starts as the user's main org and is replaced by the id of the org already in
        // the model, if there is one.
        long inOrgId = orgId;
        String inOrgName = "";
        if (org != null) {
            inOrgId = org.getLong("id");
            inOrgName = org.getString("name");
        }

        //当前组织在组织结构下有子层级，则不给初始值，反之给当前组织
        QFilter[] qFilters = new QFilter("view", "=", 10).and(new QFilter("org.enable", "=", "1")).and(new QFilter("parent", "=", inOrgId)).toArray();
        // The query asks whether inOrgId is the parent of any enabled org in structure view 10,
        // that is, whether it has enabled children there.
        boolean hasChildOrgs = QueryServiceHelper.exists("bos_org_structure", qFilters);
        // Example: with the model org empty and user org 100, an enabled child under 100 clears
        // the field to 0. With no such child, inOrgId equals orgId and nothing is written, so the
        // field keeps its value. If the model already held org 200 without enabled children, 200
        // is written back.
        if (hasChildOrgs) {
            this.getModel().setValue(ORG, 0L);
        } else {
            if (inOrgId != orgId) {
                this.getModel().setValue(ORG, inOrgId);
            }
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> data = e.getSourceData();
        log.info("CheckOutMemberListPlugin beforeImportData data:" + JSON.toJSONString(data));
        //组织
        Map<String, Object> org = (Map<String, Object>) data.get(ORG);
        if (null == org || org.isEmpty()) {
            return;
        }
        // The source row must carry the org id as a Long under the key id.
        Long orgId = (Long) org.get("id");
        DynamicObjectCollection orgDynamicObjectCollection = QueryServiceHelper.query(ENTITY, ORG + ".name",
                new QFilter[]{new QFilter(ORG, QCP.equals, orgId)});
        // Any existing record with this org stops the import with a message naming the org from
        // the first match, so import never adds a second member record for the same org.
        if (null != orgDynamicObjectCollection && orgDynamicObjectCollection.size() > 0) {
            DynamicObject dynamicObject = orgDynamicObjectCollection.get(0);
            String orgName = (String) dynamicObject.get(ORG + ".name");
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“核算组织” 值 “%1$s” 已存在，请输入其他值。", "CheckOutMemberFormPlugin_1", "fi-fcc-formplugin", new Object[0]), orgName));
        }
    }
}
