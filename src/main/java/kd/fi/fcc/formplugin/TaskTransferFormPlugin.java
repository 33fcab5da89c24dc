/*
 * Backs the task transfer form, where a transferor's open tasks from one checkout plan are
 * gathered into the "transferentity" entry rows. The rows can be filled two ways. A "batchadd"
 * operation loads every matching flow detail and keeps each task that the transferor executes. An
 * "addrow" operation opens a modal picker and later appends the chosen tasks in closedCallBack.
 * Changing the plan or the transferor asks for confirmation, and the page cache holds the old id
 * so that a cancel can put it back. The "change" cache flag makes the next propertyChanged skip
 * the prompt.
 */
package kd.fi.fcc.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

public class TaskTransferFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		// Custom params are present when the form is opened with a preset context. They fill and
		// lock plan and transferor so that the user cannot switch them.
		FormShowParameter param = getView().getFormShowParameter();
		Map<String, Object> curParam = param.getCustomParams();
		IDataModel model = this.getModel();
		if(curParam!=null && curParam.size()>0) {
			Object transferorObj = curParam.get("transferor");
			// plan must arrive as a Long or the cast fails, while transferor accepts any value
			// whose string form parses as a long.
			Long plan = (Long) curParam.get("plan");
			if(transferorObj!=null && plan!=null && plan != 0l) {
				Long transferor = Long.valueOf(transferorObj.toString());
				// These setValue calls fire propertyChanged, but the old values are null on a new
				// form, so no confirmation dialog appears.
				model.setValue("plan", plan);
				model.setValue("transferor", transferor);
				// 锁定
				this.getView().setEnable(false, new String[] {"transferor","plan"});
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit planEdit = this.getView().getControl("plan");
		// The plan picker is restricted to plans in released or partly released status, on top of
		// any filters the event already carries.
		planEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				QFilter statusFilter = new QFilter("planstatus", "in", new Object[]{CheckoutPlanStatusEnum.RELEASE.getType(),
						CheckoutPlanStatusEnum.PARTRELEASE.getType()});
				List<QFilter> filters = beforeF7SelectEvent.getCustomQFilters();
				filters.add(statusFilter);
			}
		});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		IDataModel model = this.getModel();
		if ("batchadd".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// 取出单据上的结账计划
			DynamicObject plan = (DynamicObject) model.getValue("plan");
			// transferor is read as its id through FCCField.id_, while plan is read as the whole
			// object because its id and method are both needed.
			Long transferor = (Long) model.getValue(FCCField.id_("transferor"));
			
			// Both checks run only after the operation has already succeeded, and each returns
			// early with a tip, leaving the existing rows untouched.
			if (plan == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写结账计划。", "TaskTransferFormPlugin_0", "fi-fcc-formplugin", new Object[]{}));
				return;
			}
			if(transferor == null || transferor == 0l) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写任务转出人。", "TaskTransferFormPlugin_1", "fi-fcc-formplugin", new Object[]{}));
				return;
			}

			// 构建基础过滤条件
			QFilter planF = new QFilter("plan", "=", plan.getLong("id"));
			// Day-end plans match flows by date, not by task status. Status is filtered row by row
			// below.
			if (CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))) {
				Date createTime = (Date) model.getValue("createtime");

				// 只能选择流程日期与创建日期相同的任务流任务
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(createTime);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				planF.and(new QFilter("flowdate", "=", calendar.getTime()));
			} else {
				// For other cycles, tasks already DONE are excluded in the query itself. The loop
				// still skips DONE rows as a second guard.
				QFilter statusF = new QFilter("taskentry.taskstatus", "!=", TaskStatusEnum.DONE.getType());
				planF.and(statusF);
			}
			QFilter flowStatusF = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());

			// The query-level task type filter narrows which flow details load, but a detail can
			// still carry entries of other types, so the type is checked again per entry.
			QFilter taskTypeF = new QFilter("taskentry.tasknumber.tasktype", "in",
					new String[] {TaskTypeEnum.PROGRAM_TASK.getType(),
							TaskTypeEnum.MANUAL_TASKS.getType()});

			DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load(
					"fcc_checkout_flow_detail",
					String.join(",",WorkBenchFormUtils.getFields()),
					new QFilter[] {planF,flowStatusF,taskTypeF});
			// The existing rows are cleared before the reload, so batchadd always replaces the
			// list instead of adding to it. This happens even when nothing matches.
			model.deleteEntryData("transferentity");
			int count = 0;
			List<DynamicObject> currentPageDO = new ArrayList<>();
			// The property handles are looked up once and reused with getValueFast and
			// setValueFast inside the nested loops, which avoids a name lookup for every field on
			// every row.
			DynamicObjectType treeEntryType = getView().getModel().getEntryEntity("transferentity").getDynamicObjectType();
			DynamicProperty taskProp = treeEntryType.getProperty("task");
			DynamicProperty eorgProp = treeEntryType.getProperty("eorg");
			DynamicProperty ebizorgProp = treeEntryType.getProperty("ebizorg");
			DynamicProperty typeProp = treeEntryType.getProperty("type");
			DynamicProperty bizbooktypeProp = treeEntryType.getProperty("bizbooktype");
			DynamicProperty taskstatusProp = treeEntryType.getProperty("taskstatus");
			DynamicProperty executorProp = treeEntryType.getProperty("executor");
			DynamicProperty flowentryidProp = treeEntryType.getProperty("flowentryid");
			DynamicProperty flowidProp = treeEntryType.getProperty("flowid");
			if (checkoutFlowDetails.length > 0) {
				// The item type of the taskentry tree entry is taken from the first loaded detail.
				// This assumes all loaded details share one type, which holds because they come
				// from the same entity.
				DynamicObjectType dynamicObjectType = checkoutFlowDetails[0].getDynamicObjectType();
				DynamicProperty taskentryProp = dynamicObjectType.getProperty("taskentry");
				DynamicProperty detailIdProp = dynamicObjectType.getProperty("id");
				DynamicObjectType dynamicCollectionItemPropertyType = ((TreeEntryProp)taskentryProp).getDynamicCollectionItemPropertyType();
				DynamicProperty taskNumberProp = dynamicCollectionItemPropertyType.getProperty("tasknumber");
				DynamicProperty entry_eorgProp = dynamicCollectionItemPropertyType.getProperty("eorg");
				DynamicProperty entry_ebizorgProp = dynamicCollectionItemPropertyType.getProperty("ebizorg");
				DynamicProperty entry_typeProp = dynamicCollectionItemPropertyType.getProperty("type");
				DynamicProperty entry_bizbooktypeProp = dynamicCollectionItemPropertyType.getProperty("bizbooktype");
				DynamicProperty entry_taskstatusProp = dynamicCollectionItemPropertyType.getProperty("taskstatus");
				DynamicProperty entry_executorProp = dynamicCollectionItemPropertyType.getProperty("executor");
				DynamicProperty entry_planExecutionTorProp = dynamicCollectionItemPropertyType.getProperty("planexecutiontor");
				DynamicProperty entry_idProp = dynamicCollectionItemPropertyType.getProperty("id");
				for (DynamicObject flowDetail : checkoutFlowDetails) {
					DynamicObjectCollection checkDetails = flowDetail.getDynamicObjectCollection("taskentry");
					for (DynamicObject checkDetail : checkDetails) {
						String taskStatus = checkDetail.getString("taskstatus");
						if(StringUtils.equals(TaskStatusEnum.DONE.getType(),taskStatus)) {
							continue;
						}
						// A task counts as the transferor's when they are its direct executor or
						// appear among its planned executors. Both kinds of id are gathered here
						// before the membership test.
						List<Object> executors = new ArrayList<>(16);
						DynamicObject executor = (DynamicObject) entry_executorProp.getValueFast(checkDetail);
						if(executor != null) {
							executors.add(executor.getPkValue());
						}

						DynamicObjectCollection planExecutionTors = (DynamicObjectCollection)entry_planExecutionTorProp.getValueFast(checkDetail);
						if(planExecutionTors.size() > 0) {
							for (DynamicObject planExecutionTor : planExecutionTors) {
								DynamicObject planExecutionUser = planExecutionTor.getDynamicObject("fbasedataid");
								// Planned-executor entries without a user are ignored, so they
								// never match the transferor.
								if (planExecutionUser == null) {
									continue;
								}
								executors.add(planExecutionUser.getPkValue());
							}
						}
						// Tasks that the transferor neither executes nor is planned for are
						// skipped. For example, executor 101 with planned executors [102] and
						// transferor 102 is kept, while transferor 103 is skipped.
						if(!executors.contains(transferor)) {
							continue;
						}
						DynamicObject taskInfo = (DynamicObject)taskNumberProp.getValueFast(checkDetail);
						if (taskInfo == null) {
							continue;
						}
						String tasktype = taskInfo.getString("tasktype");
						if (!TaskTypeEnum.PROGRAM_TASK.getType().equals(tasktype) && !TaskTypeEnum.MANUAL_TASKS.getType().equals(tasktype))
							continue;
						DynamicObject entryObj = new DynamicObject(treeEntryType);
						// The planned executors are copied one for one, and an empty slot is still
						// added when a source entry has no user. This keeps the copied count equal
						// to the source count.
						if(planExecutionTors.size() > 0) {
							DynamicObjectCollection planExecutionUsers = entryObj.getDynamicObjectCollection("planexecutiontor");
							for (DynamicObject planExecutionTor : planExecutionTors) {
								DynamicObject planExecutionUser = planExecutionUsers.addNew();
								DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
								if (user != null) {
									planExecutionUser.set("fbasedataid", user);
								}
							}
						}
						taskProp.setValueFast(entryObj,taskInfo);
						eorgProp.setValueFast(entryObj,entry_eorgProp.getValueFast(checkDetail));
						ebizorgProp.setValueFast(entryObj,entry_ebizorgProp.getValueFast(checkDetail));
						String type = (String)entry_typeProp.getValueFast(checkDetail);
						typeProp.setValueFast(entryObj,type);
						// The book type is copied only when a type value is present, and it stays
						// unset otherwise.
						if(!kd.bos.ext.fi.util.StringUtils.isEmpty(type)) {
							bizbooktypeProp.setValueFast(entryObj,entry_bizbooktypeProp.getValueFast(checkDetail));
						}
						taskstatusProp.setValueFast(entryObj,entry_taskstatusProp.getValueFast(checkDetail));
						executorProp.setValueFast(entryObj,executor);
						// flowentryid and flowid record the source task entry and flow detail ids.
						// addrow reads flowentryid back to tell the picker which tasks are already
						// listed.
						flowentryidProp.setValueFast(entryObj,entry_idProp.getValueFast(checkDetail));
						flowidProp.setValueFast(entryObj,detailIdProp.getValueFast(flowDetail));
						currentPageDO.add(entryObj);
						count ++;
					}
				}
			}
			// New rows are added to the entry collection in one batch. The entry cache is then
			// refreshed and the view redrawn, so the client shows the rows.
			DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("transferentity");
			treeEntryColl.addAll(currentPageDO);
			this.getModel().updateEntryCache(treeEntryColl);
			getView().updateView("transferentity");
			// count equals the number of rows built, so zero means the transferor has no
			// transferable task in this plan. The rows have already been cleared at this point.
			if(count == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("任务转交人没有可转交的任务，请检查。", "TaskTransferFormPlugin_4",
						"fi-fcc-formplugin", new Object[]{}));
			}

		} else if ("addrow".equals(key)) {
			// 新增任务
			FormShowParameter param = new FormShowParameter();
			param.setFormId("fcc_tasktransfer_select");
			param.getOpenStyle().setShowType(ShowType.Modal);
			// 把已选择的流程分录传给选择界面
			Map<String, Object> customParams = param.getCustomParams();
			DynamicObjectCollection entities = (DynamicObjectCollection) this.getModel().getValue("transferentity");
			List<Long> rowIds = new ArrayList<>(entities.size());
			for(DynamicObject row : entities) {
				rowIds.add(row.getLong("flowentryid"));
			}
			customParams.put("curRowIds",rowIds);

			// 取出单据上的结账计划
			DynamicObject plan = (DynamicObject) model.getValue("plan");
			Long transferor = (Long) model.getValue(FCCField.id_("transferor"));
			// The plan and transferor checks come after the params are built, and a failed check
			// returns before the picker opens.
			if(plan == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写结账计划。", "TaskTransferFormPlugin_0", "fi-fcc-formplugin", new Object[]{}));
				return;
			}
			if(transferor == null || transferor == 0l) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写任务转出人。", "TaskTransferFormPlugin_1", "fi-fcc-formplugin", new Object[]{}));
				return;
			}
			customParams.put("plan", plan.getLong("id"));
			customParams.put("transferor",transferor);
			String time = null;
			// The picker receives a yyyy-MM-dd date only for day-end plans. For other cycles
			// createTime is put as null.
			if (CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))) {
				// 只能选择流程日期与创建日期相同的流程
				Date createTime = (Date) model.getValue("createtime");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				time = sdf.format(createTime);
			}
			customParams.put("createTime",time);

			param.setCustomParams(customParams);
			// The "addrow" action id routes the picker's return value to closedCallBack.
			param.setCloseCallBack(new CloseCallBack(this, "addrow"));
			getView().showForm(param);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("addrow".equals(actionId)) {
			// The return value maps each flow detail id to the list of task entry ids chosen under
			// it. A null return means the picker was closed without a choice, so nothing changes.
			Map<Long, List<Long>> returnData = (Map<Long, List<Long>>) closedCallBackEvent.getReturnData();
			if (returnData == null) {
				return;
			}
			// Only the flow details named in the keys are loaded. Their entries are then filtered
			// to the chosen ids below.
			DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load(
					"fcc_checkout_flow_detail",
					String.join(",", WorkBenchFormUtils.getFields()),
					new QFilter[]{new QFilter("id", "in", returnData.keySet())});
			List<DynamicObject> currentPageDO = new ArrayList<>();
			DynamicObjectType treeEntryType = getView().getModel().getEntryEntity("transferentity").getDynamicObjectType();
			DynamicProperty taskProp = treeEntryType.getProperty("task");
			DynamicProperty eorgProp = treeEntryType.getProperty("eorg");
			DynamicProperty ebizorgProp = treeEntryType.getProperty("ebizorg");
			DynamicProperty typeProp = treeEntryType.getProperty("type");
			DynamicProperty bizbooktypeProp = treeEntryType.getProperty("bizbooktype");
			DynamicProperty taskstatusProp = treeEntryType.getProperty("taskstatus");
			DynamicProperty executorProp = treeEntryType.getProperty("executor");
			DynamicProperty flowentryidProp = treeEntryType.getProperty("flowentryid");
			DynamicProperty flowidProp = treeEntryType.getProperty("flowid");
			if (checkoutFlowDetails.length > 0) {
				DynamicObjectType dynamicObjectType = checkoutFlowDetails[0].getDynamicObjectType();
				DynamicProperty taskentryProp = dynamicObjectType.getProperty("taskentry");
				DynamicProperty detailIdProp = dynamicObjectType.getProperty("id");
				DynamicObjectType dynamicCollectionItemPropertyType = ((TreeEntryProp)taskentryProp).getDynamicCollectionItemPropertyType();
				DynamicProperty taskNumberProp = dynamicCollectionItemPropertyType.getProperty("tasknumber");
				DynamicProperty entry_eorgProp = dynamicCollectionItemPropertyType.getProperty("eorg");
				DynamicProperty entry_ebizorgProp = dynamicCollectionItemPropertyType.getProperty("ebizorg");
				DynamicProperty entry_typeProp = dynamicCollectionItemPropertyType.getProperty("type");
				DynamicProperty entry_bizbooktypeProp = dynamicCollectionItemPropertyType.getProperty("bizbooktype");
				DynamicProperty entry_taskstatusProp = dynamicCollectionItemPropertyType.getProperty("taskstatus");
				DynamicProperty entry_executorProp = dynamicCollectionItemPropertyType.getProperty("executor");
				DynamicProperty entry_PlanExecutionTorProp = dynamicCollectionItemPropertyType.getProperty("planexecutiontor");
				DynamicProperty entry_idProp = dynamicCollectionItemPropertyType.getProperty("id");
				for (DynamicObject flowDetail : checkoutFlowDetails) {
					DynamicObjectCollection checkDetails = flowDetail.getDynamicObjectCollection("taskentry");
					Object flowDetailId = detailIdProp.getValueFast(flowDetail);
					// Every task entry of a loaded detail is visited, and only the ids listed for
					// that detail in the return map are kept.
					for (DynamicObject checkDetail : checkDetails) {
						Object entryid = entry_idProp.getValueFast(checkDetail);
						if(!returnData.get(flowDetailId).contains(entryid)) {
							continue;
						}
						DynamicObject entryObj = new DynamicObject(treeEntryType);
						DynamicObjectCollection planExecutionTors = (DynamicObjectCollection)entry_PlanExecutionTorProp.getValueFast(checkDetail);
						if(planExecutionTors.size() > 0) {
							DynamicObjectCollection planExecutionUsers = entryObj.getDynamicObjectCollection("planexecutiontor");
							for (DynamicObject planExecutionTor : planExecutionTors) {
								DynamicObject planExecutionUser = planExecutionUsers.addNew();
								DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
								if (user != null) {
									planExecutionUser.set("fbasedataid", user);
								}
							}
						}
						taskProp.setValueFast(entryObj,taskNumberProp.getValueFast(checkDetail));
						eorgProp.setValueFast(entryObj,entry_eorgProp.getValueFast(checkDetail));
						ebizorgProp.setValueFast(entryObj,entry_ebizorgProp.getValueFast(checkDetail));
						String type = (String)entry_typeProp.getValueFast(checkDetail);
						typeProp.setValueFast(entryObj,type);
						if(!kd.bos.ext.fi.util.StringUtils.isEmpty(type)) {
							bizbooktypeProp.setValueFast(entryObj,entry_bizbooktypeProp.getValueFast(checkDetail));
						}
						taskstatusProp.setValueFast(entryObj,entry_taskstatusProp.getValueFast(checkDetail));
						// Unlike batchadd, the executor and the other fields are copied without
						// checking executor, status or task type, because the picker has already
						// made the choice.
						executorProp.setValueFast(entryObj,entry_executorProp.getValueFast(checkDetail));
						flowentryidProp.setValueFast(entryObj,entryid);
						flowidProp.setValueFast(entryObj,flowDetailId);
						currentPageDO.add(entryObj);
					}
				}
			}
			// The rows are appended to the existing entries and not cleared first, so repeated
			// addrow picks add up.
			DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("transferentity");
			treeEntryColl.addAll(currentPageDO);
			this.getModel().updateEntryCache(treeEntryColl);
			getView().updateView("transferentity");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// A prompt appears only when a value is replaced, not when the first value is set. The old
		// id is cached under the field name so that a cancel can restore it.
		if ("plan".equals(key)) {
			ChangeData[] changeData = e.getChangeSet();
			Object oldValue = changeData[0].getOldValue();
			if(oldValue!=null) {
				// The "change" flag is set only by the cancel branch of confirmCallBack. When it
				// is present, this change is the restore itself, so the flag is consumed and no
				// new prompt is shown.
				if(this.getPageCache().get("change") == null) {
					this.getPageCache().put(key, String.valueOf(((DynamicObject)changeData[0].getOldValue()).getLong("id")));
					this.getView().showConfirm(ResManager.loadKDString("切换结账计划，将清空单据信息，是否确认切换？", "TaskTransferFormPlugin_2", "fi-fcc-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clear"));
				} else {
					this.getPageCache().remove("change");
				}
			}
		} else if ("transferor".equals(key)) {
			ChangeData[] changeData = e.getChangeSet();
			Object oldValue = changeData[0].getOldValue();
			if(oldValue!=null) {
				if(this.getPageCache().get("change") == null) {
					this.getPageCache().put(key, String.valueOf(((DynamicObject)changeData[0].getOldValue()).getLong("id")));
					this.getView().showConfirm(ResManager.loadKDString("切换任务转出人，将清空单据信息，是否确认切换？", "TaskTransferFormPlugin_3", "fi-fcc-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clear"));
				} else {
					this.getPageCache().remove("change");
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		if ("clear".equals(key)) {
			IDataModel model = this.getModel();
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			String name = result.name();
			// The result is compared by enum name. Only "Yes" and "Cancel" are handled, and any
			// other result leaves the form as it is.
			if("Yes".equals(name)) {
				// 清理指定字段
				this.getPageCache().remove("plan");
				this.getPageCache().remove("transferor");
				this.getModel().deleteEntryData("transferentity");
			} else if("Cancel".equals(name)) {
				// 还原
				String plan = this.getPageCache().get("plan");
				String transferor = this.getPageCache().get("transferor");
				this.getPageCache().remove("plan");
				this.getPageCache().remove("transferor");
				// The flag must be set before setValue, because the restore fires propertyChanged
				// again, and the flag stops it from reopening the dialog.
				this.getPageCache().put("change","1");
				// A cached plan id is restored first. The transferor is restored only when no plan
				// id is cached.
				if(plan != null) {
					model.setValue("plan",Long.valueOf(plan));
				} else if(transferor != null) {
					model.setValue("transferor",Long.valueOf(transferor));
				}
			}
		}
	}
}
