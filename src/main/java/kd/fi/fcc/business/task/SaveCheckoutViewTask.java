/*
 * The background job that saves a checkout org view after its edit form closed (CheckoutViewList
 * dispatches it with the values the form left in the list's page cache). It saves the view from
 * the serialized model, and the org view schema of the same id under the schema number. It then
 * deletes the structure rows of the orgs taken out of the view, and writes the row of the root
 * and of each saved org (id to parent, parents first) with its parent, long number, level and
 * leaf flag, so that the view's org tree reads back as it was edited.
 */
package kd.fi.fcc.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结账组织视图保存
 */
public class SaveCheckoutViewTask extends AbstractTask {

    private static final String FCC_CHECKOUT_VIEW = "fcc_checkout_view";
    private static final String BOS_ORG_VIEWSCHEMA = "bos_org_viewschema";
    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        DynamicObject view = this.saveView((String) params.get("model"), (String) params.get("viewschemanumber"));
        long viewId = view.getLong("id");

        String deleteNode = (String) params.get("deletenode");
        if (StringUtils.isNotBlank(deleteNode)) {
            List<Object[]> deleteParams = new ArrayList<>();
            for (String orgId : SerializationUtils.fromJsonStringToList(deleteNode, String.class)) {
                deleteParams.add(new Object[] {viewId, Long.valueOf(orgId)});
            }
            DB.executeBatch(DBRoute.of("basedata"), "DELETE FROM t_org_structure WHERE fviewid = ? AND forgid = ?",
                deleteParams);
        }

        // 根节点的上级为0，其余节点按先序（上级在前）排列
        Map<String, String> parents = new LinkedHashMap<>();
        List<String> rootNode = SerializationUtils.fromJsonStringToList((String) params.get("rootnode"), String.class);
        parents.put(rootNode.get(0), "0");
        String saveNode = (String) params.get("savenode");
        if (StringUtils.isNotBlank(saveNode)) {
            SerializationUtils.fromJsonString(saveNode, LinkedHashMap.class)
                .forEach((id, parentId) -> parents.put((String) id, (String) parentId));
        }
        this.saveStructure(viewId, parents);
    }

    /**
     * 保存视图及同id的组织视图方案
     */
    private DynamicObject saveView(String model, String viewSchemaNumber) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
            BusinessDataServiceHelper.newDynamicObject(FCC_CHECKOUT_VIEW).getDynamicObjectType());
        DynamicObject view = (DynamicObject) new DcJsonSerializer(binder).deserializeFromString(model, null);
        SaveServiceHelper.save(new DynamicObject[] {view});

        DynamicObject schema = BusinessDataServiceHelper.loadSingle(view.getPkValue(), BOS_ORG_VIEWSCHEMA);
        if (schema == null) {
            schema = BusinessDataServiceHelper.newDynamicObject(BOS_ORG_VIEWSCHEMA);
            schema.set("id", view.getPkValue());
        }
        schema.set("number", viewSchemaNumber);
        SaveServiceHelper.save(new DynamicObject[] {schema});
        return view;
    }

    /**
     * 按组织id到上级id写视图的组织结构，长编码由上级长编码和组织编码组成
     */
    private void saveStructure(long viewId, Map<String, String> parents) {
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(
            parents.keySet().stream().map(Long::valueOf).toArray(), "bos_org");
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(BOS_ORG_STRUCTURE, "id,org",
            new QFilter[] {new QFilter("view", "=", viewId)})) {
            rows.put(row.getLong("org"), row);
        }
        Map<String, String> longNumbers = new HashMap<>();
        List<DynamicObject> saveRows = new ArrayList<>(parents.size());
        for (Map.Entry<String, String> entry : parents.entrySet()) {
            Long orgId = Long.valueOf(entry.getKey());
            String parentLongNumber = longNumbers.get(entry.getValue());
            String number = orgs.get(orgId).getString("number");
            String longNumber = parentLongNumber == null ? number : parentLongNumber + "!" + number;
            longNumbers.put(entry.getKey(), longNumber);

            DynamicObject row = rows.get(orgId);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(BOS_ORG_STRUCTURE);
                row.set("view", viewId);
                row.set("org", orgId);
            }
            row.set("parent", Long.valueOf(entry.getValue()));
            row.set("longnumber", longNumber);
            row.set("level", longNumber.split("!").length);
            row.set("isleaf", !parents.containsValue(entry.getKey()));
            saveRows.add(row);
        }
        SaveServiceHelper.save(saveRows.toArray(new DynamicObject[0]));
    }
}
