/*
 * Lists the executors with the most failed tasks for the selected plan, one grid row per executor
 * and business system pair. getAllMessage reads the failed task entries of the plan's leaf orgs,
 * groups them by that pair and keeps the 20 largest groups. beforeBindData resolves user and
 * business system names and fills the grid, giving each row a random uuid. It caches the
 * uuid-to-task-id map under the plan number. A hyperlink click on a row's business type opens the
 * failed task form modally with that row's executor name and business type.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;

/**
 * @Description 个人失败任务表单插件
 */
public class PersonFailTaskFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String CHECKOUT_PLAN = "checkout_plan";

    private static final String TASK_ENTRY = "entryentity";

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // 获取单据体
        EntryGrid entryGrid = this.getControl(TASK_ENTRY);
        // 给单据体增加超链监听事件
        entryGrid.addHyperClickListener(this);

    }

    /**
     * 在绑定数据之前调用该方法
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取检查方案
        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUT_PLAN);
        if (null == plan) {
            return;
        }
        //获取所有相关信息
        List<List<Map<String,Long>>> allMessage = getAllMessage(plan);

        Set<Long> executorIds = new HashSet<>(10);
        Set<Long> bizsystemIds = new HashSet<>(10);
        Map<String, Set<Long>> uuidToTaskIdMap = new HashMap<>(10);
        Map<String, String> executorAndbizsystemToUUID = new HashMap<>(10);
        // Every task in a group shares one executor and one business system, so the first element
        // supplies both ids for the whole group.
        for(List<Map<String,Long>> list : allMessage){
            if(list == null || list.size() == 0){
                continue;
            }
            executorIds.add(list.get(0).get("executorId"));
            bizsystemIds.add(list.get(0).get("bizsystemId"));
            // A fresh uuid is made for each group on every bind, so the same pair gets a different
            // uuid each time the page loads.
            String uuid = UUID.randomUUID().toString();
            executorAndbizsystemToUUID.put(list.get(0).get("executorId")+"-"+list.get(0).get("bizsystemId"),uuid);
            Set<Long> taskIds = new HashSet<>(10);
            for(Map<String,Long> message : list){
                taskIds.add(message.get("taskId"));
            }
            uuidToTaskIdMap.put(uuid,taskIds);
        }
        // Names are loaded in one query per entity; an id that is not found has no entry, so its
        // grid cell gets null.
        Map<Long, String> executorIDToName = getIdToName(new QFilter("id", "in", executorIds), "bos_user");
        Map<Long, String> bizsystemIDToName= getIdToName(new QFilter("id", "in", bizsystemIds), "fcc_bizsystem");

        //组装单据体
        for(List<Map<String,Long>> list : allMessage){
            if(list == null || list.size() == 0){
                continue;
            }
            // Rows follow the order from getAllMessage, largest group first; "number" is the
            // group's failed task count.
            int row = this.getModel().createNewEntryRow(TASK_ENTRY);
            this.getModel().setValue("name", executorIDToName.get(list.get(0).get("executorId")),row);
            this.getModel().setValue("number", list.size(),row);
            this.getModel().setValue("biztype", bizsystemIDToName.get(list.get(0).get("bizsystemId")),row);
            this.getModel().setValue("uuid", executorAndbizsystemToUUID.get(list.get(0).get("executorId")+"-"+list.get(0).get("bizsystemId")),row);
        }

        // Stored under the plan number, so each bind overwrites the map left by an earlier load of
        // the same plan.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fcc_supervisory");
        // 存关联信息到缓存
        cache.put(plan.getString("number"), SerializationUtils.toJsonString(uuidToTaskIdMap));

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //字段
        String key = hyperLinkClickEvent.getFieldName();
        //获取当前行索引
        int clickRow = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        //点击的是业务类型
        if("biztype".equals(key)){
            //跳转至失败任务的界面，弹出页面
            showFailedTaskForm(clickRow);
        }
    }

    /**
     * 跳转至失败任务的界面，弹出页面
     * @param clickRow 点击的行索引
     */
    private void showFailedTaskForm(int clickRow) {
        FormShowParameter formShowParam = new FormShowParameter();
        // 设置要打开的表单 ID
        formShowParam.setFormId("fcc_failed_tasks");
        formShowParam.getOpenStyle().setShowType(ShowType.Modal); // 表单将以模态方式打开
        // 获取单据体字段值
        formShowParam.setCustomParam("name",this.getModel().getValue("name",clickRow));
        formShowParam.setCustomParam("biztype",this.getModel().getValue("biztype",clickRow));
        // 打开表单
        this.getView().showForm(formShowParam);


    }

    /**
     * 获取所有相关信息
     */
    private List<List<Map<String,Long>>> getAllMessage(DynamicObject plan) {

        QFilter planFilter = new QFilter("plan.id", "=", plan.getPkValue());
        //只获取明细机构
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        //从缓存中把明细机构加载进来
        Map<Object, DynamicObject> leafOrgs = BusinessDataServiceHelper.loadFromCache("fcc_org_structure", "number,name,longnumber,fullname,org,level,isleaf", new QFilter[]{planFilter, leafFilter});
        List<Object> leafOrgIds = new ArrayList<>(leafOrgs.size());
        for (Map.Entry<Object, DynamicObject> entry : leafOrgs.entrySet()) {
            leafOrgIds.add(entry.getValue().getDynamicObject("org").getPkValue());
        }
        QFilter orgIdFilter = new QFilter("org.id", "in", leafOrgIds);
        // Only failed task entries (taskstatus "d") are read.
        QFilter statusFilter = new QFilter("taskentry.taskstatus", "=", TaskStatusEnum.FAILED.getType());

        //存放数据
        List<Map<String, Long>> checkFlowDts = new ArrayList<>(10);
        // 查询核对流水明细数据集
        try (DataSet taskEntryDs = QueryServiceHelper.queryDataSet("PersonFailTaskFormPlugin.getAllMessage",
                "fcc_checkout_flow_detail", "taskentry.id,taskentry.executor,taskentry.tasknumber.bizsystem",
                new QFilter[]{planFilter, orgIdFilter,statusFilter}, "")) {
            Iterator checkflowIterator = taskEntryDs.iterator();
            while (checkflowIterator.hasNext()) {
                Row row = (Row) checkflowIterator.next();
                Long taskId = row.getLong("taskentry.id");
                Long executorId = row.getLong("taskentry.executor");
                Long bizsystemId = row.getLong("taskentry.tasknumber.bizsystem");
                Map<String, Long> rowMap = new HashMap<>(3);
                rowMap.put("taskId", taskId);
                rowMap.put("executorId", executorId);
                rowMap.put("bizsystemId", bizsystemId);
                checkFlowDts.add(rowMap);
            }
        }
        //按照 executorId 和 bizsystemId 分组
        Map<String, List<Map<String, Long>>> groupedMap = new HashMap<>();
        for (Map<String, Long> item : checkFlowDts) {
            // The key is "executorId-bizsystemId"; a null id becomes the text "null", so rows
            // missing an id are grouped together.
            String key = item.get("executorId") + "-" + item.get("bizsystemId");
            groupedMap.putIfAbsent(key, new ArrayList<>());
            groupedMap.get(key).add(item);
        }

        //将分组后的结果转换为 List<List<Map<String,Long>>> 形式
        List<List<Map<String, Long>>> groupedList = new ArrayList<>(groupedMap.values());

        //通过分组内的数量进行降序排列
        groupedList.sort((list1, list2) -> Integer.compare(list2.size(), list1.size()));

        //返回前20数据
        return groupedList.size() > 20 ? groupedList.subList(0, 20) : groupedList;
    }


    /**
     * 根据id获取其对应的名称
     * @param qFilter 过滤条件
     * @param dtKey 实体标识
     * @return id到名称的映射
     */
    private Map<Long,String> getIdToName(QFilter qFilter,String dtKey){
        Map<Long,String> idToName=new HashMap<>(10);
        // Only id and name are loaded, and each result is keyed by its id as a long.
        Map<Object, DynamicObject> dts = BusinessDataServiceHelper.loadFromCache(dtKey, "id,name", qFilter.toArray());
        for (Map.Entry<Object, DynamicObject> dtMap : dts.entrySet()) {
            DynamicObject dt = dtMap.getValue();
            idToName.put(dt.getLong("id"),dt.getString("name"));
        }
        return idToName;
    }
}
