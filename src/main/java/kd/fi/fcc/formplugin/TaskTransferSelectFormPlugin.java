/*
 * Fills a tree entry grid with task entries from released checkout flows of one plan where the
 * given transferor is the executor or a planned executor, then returns the rows the user picks.
 * While loading, it builds two lists, the flow header id and the task entry id for each grid row,
 * in the same order as the rows. It keeps both lists in the page cache as JSON. When OK is
 * clicked, the selected row indexes are looked up in those lists and grouped by flow id, and the
 * result is sent back to the parent view.
 */
package kd.fi.fcc.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * 工作台任务移交选择
 */
public class TaskTransferSelectFormPlugin extends AbstractFormPlugin {

	/**
	 * Page cache key for the JSON list of flow header ids; element i belongs to grid row i, and
	 * the entry id list stored under FLOW_ENTRY_IDS uses the same index.
	 */
	public static final String FLOW_IDS = "flowIds";
	public static final String FLOW_ENTRY_IDS = "flowEntryIds";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the OK button is registered, so click below receives no other button events from
		// this form.
		this.addClickListeners("btnok");
	}

	/**
	 * Builds the grid rows from the custom parameters the opening view passes in: plan,
	 * transferor, createTime and curRowIds.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//加载分录数据
		IFormView view = this.getView();
		FormShowParameter param = view.getFormShowParameter();
		Map<String, Object> curParam = param.getCustomParams();
		// plan is cast straight to Long, while transferor goes through toString, so transferor may
		// arrive as any number type or as a numeric string.
		Long plan =  (Long)curParam.get("plan");
		Long transferor = Long.valueOf(curParam.get("transferor").toString());
		String createTime = (String)curParam.get("createTime");
		// Task entry ids in this set are left out of the grid.
		Set<Long> curRowIds = new HashSet<>((List)curParam.get("curRowIds"));
		QFilter planF = new QFilter("plan", "=", plan);
		// When a date is given, flows are matched on flowdate parsed as yyyy-MM-dd, and if parsing
		// fails no date condition is added; without a date, the query instead excludes task
		// entries whose status is done.
		if(createTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date createTimeDate = sdf.parse(createTime);
				planF.and(new QFilter("flowdate", "=", createTimeDate));
			}catch (Exception e1){
			}
		}else{
			QFilter statusF = new QFilter("taskentry.taskstatus", "!=", TaskStatusEnum.DONE.getType());
			planF.and(statusF);
		}
		// These conditions act on the flow header query, so each task entry's status and type are
		// checked again in the loop below.
		QFilter flowStatusF = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
		QFilter taskTypeF = new QFilter("taskentry.tasknumber.tasktype", "in",new String[] {
				TaskTypeEnum.PROGRAM_TASK.getType(),
				TaskTypeEnum.MANUAL_TASKS.getType()
		});
		DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
				String.join(",", WorkBenchFormUtils.getFields()), new QFilter[]{planF, flowStatusF, taskTypeF});
		
		// 拼装指定人指定日期下的数据
		this.getModel().deleteEntryData("entryentity");
		List<DynamicObject> currentPageDO = new ArrayList<>();
		List<Long> flowIds = new ArrayList<>();
		List<Long> flowEntryIds = new ArrayList<>();

		// 获取树分录动态类型
		DynamicObjectType treeEntryType = this.getView().getModel().getEntryEntity("entryentity")
				.getDynamicObjectType();
		// Property handles are looked up once and then used with getValueFast/setValueFast for
		// every row.
		DynamicProperty taskProp = treeEntryType.getProperty("task");
		DynamicProperty eorgProp = treeEntryType.getProperty("eorg");
		DynamicProperty ebizorgProp = treeEntryType.getProperty("ebizorg");
		DynamicProperty typeProp = treeEntryType.getProperty("type");
		DynamicProperty bizbooktypeProp = treeEntryType.getProperty("bizbooktype");
		DynamicProperty taskstatusProp = treeEntryType.getProperty("taskstatus");
		DynamicProperty executorProp = treeEntryType.getProperty("executor");
		DynamicProperty planExecutorProp = treeEntryType.getProperty("planexecutiontor");
		DynamicProperty flowentryidProp = treeEntryType.getProperty("flowentryid");
		DynamicProperty flowidProp = treeEntryType.getProperty("flowid");
		if (checkoutFlowDetails.length > 0) {
			// All loaded details share one type, so the type of the first element is used; the
			// length check guards against the empty case.
			DynamicObjectType dynamicObjectType = checkoutFlowDetails[0].getDynamicObjectType();
			DynamicProperty taskentryProp = dynamicObjectType.getProperty("taskentry");
			DynamicProperty detailIdProp = dynamicObjectType.getProperty("id");
			DynamicObjectType dynamicCollectionItemPropertyType = ((TreeEntryProp) taskentryProp).getDynamicCollectionItemPropertyType();
			DynamicProperty taskNumberProp = dynamicCollectionItemPropertyType
					.getProperty("tasknumber");
			DynamicProperty entry_eorgProp = dynamicCollectionItemPropertyType.getProperty("eorg");
			DynamicProperty entry_ebizorgProp = dynamicCollectionItemPropertyType.getProperty("ebizorg");
			DynamicProperty entry_typeProp = dynamicCollectionItemPropertyType.getProperty("type");
			DynamicProperty entry_bizbooktypeProp = dynamicCollectionItemPropertyType
					.getProperty("bizbooktype");
			DynamicProperty entry_taskstatusProp = dynamicCollectionItemPropertyType
					.getProperty("taskstatus");
			DynamicProperty entry_executorProp = dynamicCollectionItemPropertyType
					.getProperty("executor");
			DynamicProperty entry_planexecutiontorProp = dynamicCollectionItemPropertyType
					.getProperty("planexecutiontor");
			DynamicProperty entry_idProp = dynamicCollectionItemPropertyType.getProperty("id");

			for (DynamicObject flowDetail : checkoutFlowDetails) {
				DynamicObjectCollection checkDetails = flowDetail.getDynamicObjectCollection("taskentry");
				Object id = detailIdProp.getValueFast(flowDetail);
				for (DynamicObject checkDetail : checkDetails) {
					Object entryId = entry_idProp.getValueFast(checkDetail);
					if(curRowIds.contains(entryId)){
						continue;
					}
					/**
					 * 校验参数是否合法：
					 * 已完成的任务不可移交
					 */
					String taskStatus = checkDetail.getString("taskstatus");
					// Done tasks are skipped for each entry, because the query above only filters
					// at header level when a date was supplied.
					if (StringUtils.equals(TaskStatusEnum.DONE.getType(), taskStatus)) {
						continue;
					}
					// Collects every user who may run the entry: the single executor plus each
					// non-null fbasedataid in planexecutiontor.
					List<Object> executors = new ArrayList<>(16);
					DynamicObject executor = (DynamicObject) entry_executorProp.getValueFast(checkDetail);
					if(executor != null){
						executors.add(executor.getPkValue());
					}
					DynamicObjectCollection planExecutionTors = (DynamicObjectCollection) entry_planexecutiontorProp.getValueFast(checkDetail);
					if(planExecutionTors.size() > 0){
						for(DynamicObject planExecutionTor : planExecutionTors){
							DynamicObject planExecutionUser = planExecutionTor.getDynamicObject("fbasedataid");
							if(planExecutionUser == null){
								continue;
							}
							executors.add(planExecutionUser.getPkValue());
						}
					}
					// Example: executor 100 with planned executors 200 and 300 keeps the entry for
					// transferor 200 and skips it for transferor 400.
					if(!executors.contains(transferor)){
						continue;
					}
					DynamicObject taskInfo = (DynamicObject) taskNumberProp.getValueFast(checkDetail);
					if (taskInfo == null) {
						continue;
					}
					String tasktype = taskInfo.getString("tasktype");
					if(!TaskTypeEnum.PROGRAM_TASK.getType().equals(tasktype) &&
							!TaskTypeEnum.MANUAL_TASKS.getType().equals(tasktype)){
						continue;
					}
					DynamicObject entryObj = new DynamicObject(treeEntryType);
					taskProp.setValueFast(entryObj, taskInfo);
					eorgProp.setValueFast(entryObj, entry_eorgProp.getValueFast(checkDetail));
					ebizorgProp.setValueFast(entryObj, entry_ebizorgProp.getValueFast(checkDetail));
					String type = (String) entry_typeProp.getValueFast(checkDetail);
					typeProp.setValueFast(entryObj, type);
					// The business book type is copied only when the type is non-empty.
					if (!kd.bos.ext.fi.util.StringUtils.isEmpty(type)) {
						bizbooktypeProp.setValueFast(entryObj, entry_bizbooktypeProp.getValueFast(checkDetail)); // 业务账簿赋值
					}
					taskstatusProp.setValueFast(entryObj, entry_taskstatusProp.getValueFast(checkDetail));
					executorProp.setValueFast(entryObj, executor);
					planExecutorProp.setValueFast(entryObj, planExecutionTors);
					flowentryidProp.setValueFast(entryObj, entryId);
					flowidProp.setValueFast(entryObj, id);
					// All three lists are appended in the same step, which keeps row index i
					// aligned across the grid and both cached id lists.
					currentPageDO.add(entryObj);
					flowIds.add((Long)id);
					flowEntryIds.add((Long)entryId);
				}
			}
		}
		// The new rows are appended to the model's entry collection, then the entry cache and the
		// grid are refreshed so they show.
		DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("entryentity");
		treeEntryColl.addAll(currentPageDO);
		this.getModel().updateEntryCache(treeEntryColl);
		this.getView().updateView("entryentity");
		// The id lists are saved as JSON so that click can map selected row indexes back to ids
		// after this call ends.
		this.getPageCache().put(FLOW_IDS, SerializationUtils.toJsonString(flowIds));
		this.getPageCache().put(FLOW_ENTRY_IDS, SerializationUtils.toJsonString(flowEntryIds));
	}

	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}
	 
	/**
	 * For OK, returns a map from flow id to the selected entry ids and closes the view. Example:
	 * flowIds [10,10,11], entryIds [1,2,3] and selected rows 0 and 2 give {10:[1], 11:[3]}.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object obj = evt.getSource();
		if (!(obj instanceof Button)) {
			return;
		}
		Button button = (Button)obj;
		String key = button.getKey();
		Map<Long, List<Long>> selectedEntryIds = new HashMap<>(8);
		if("btnok".equals(key)){
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			String flowIdsStr = this.getPageCache().get(FLOW_IDS);
			// If either cached list is missing, the method returns without returning data and
			// without closing.
			if(kd.bos.ext.fi.util.StringUtils.isEmpty(flowIdsStr)){
				return;
			}
			List<Long> flowIds = SerializationUtils.fromJsonString(flowIdsStr, List.class);
			String flowEntryIdsStr = this.getPageCache().get(FLOW_ENTRY_IDS);
			if(kd.bos.ext.fi.util.StringUtils.isEmpty(flowEntryIdsStr)){
				return;
			}
			List<Long> flowEntryIds = SerializationUtils.fromJsonString(flowEntryIdsStr, List.class);
			for(int rowIndex : selectRows){
				Long id = flowIds.get(rowIndex);
				Long entryid = flowEntryIds.get(rowIndex);
				// computeIfAbsent creates the list the first time a flow id appears, so entries
				// from the same flow collect under one key.
				selectedEntryIds.computeIfAbsent(id, k-> new ArrayList<>()).add(entryid);
			}
			this.getView().returnDataToParent(selectedEntryIds);
			this.getView().close();
		}
	}

}
