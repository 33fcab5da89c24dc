/*
 * Shows on a home-page card how many of the current user's tasks in the home page's checkout plan
 * are not started, in progress, failed or delayed, and opens the personal workbench filtered by
 * whichever count is clicked. When it is created, the card stores its page id in the parent view's
 * page cache under its card key, which lets the parent find it and refresh it. beforeBindData
 * reads the plan, the check method and the date from the parent's model, walks every task entry of
 * every checkout flow, and writes four counters into labels. click relies on a flag that binding
 * puts into this card's own page cache.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

public class DoTaskCardFormPlugin extends AbstractFormPlugin
{
	private static Log logger = LogFactory.getLog(DoTaskCardFormPlugin.class);

	/**
	 * Key under which this card's page id is stored in the parent page cache; it must match the
	 * key the home page uses to look the card up.
	 */
	private static final String DOTASK_CARD = "fcc_apphome_dotask_card";

	private static final String LAB_NOT_START =  "label_notstart_data";

	private static final String LAB_DOING =  "label_doing_data";

	private static final String LAB_FAILED =  "label_failed_data";

	private static final String LAB_DELAY =  "label_delay_data";
	private static final String EXECUTOR = "executor";
	private static final String PlanExecutionTor = "planexecutiontor";
	private static final String TASKTYPE = "tasknumber.tasktype";
	private static final String TASKSTATUS = "taskstatus";
	/**
	 * Entries whose task type equals this value are left out of every count.
	 */
	private static final String TASKSET = "1";
	private static final String PERSON_WORKBENCH="fcc_workbench_person";
	
	@Override 
	public void registerListener(EventObject e) {
		addClickListeners(LAB_NOT_START,LAB_DOING,LAB_FAILED,LAB_DELAY);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// Storing the page id here, once the data is created, is what lets the home page locate
		// this child view later and push a refresh to it.
		String pageId = this.getView().getPageId();
		this.getView().getParentView().getPageCache().put(DOTASK_CARD, pageId);
	}
	
    @Override
    public void beforeBindData(EventObject e) {
    	
    	super.beforeBindData(e);
    	
        Label label_not_start = this.getView().getControl(LAB_NOT_START);
        Label label_doing = this.getView().getControl(LAB_DOING);
        Label label_failed = this.getView().getControl(LAB_FAILED);
        Label label_delay = this.getView().getControl(LAB_DELAY);
        
        // All four counters start at zero, so the early returns below show 0 in every label.
        int delay_count = 0,failed_count=0,doing_count=0,nostart_count=0;
       
        IFormView parentView = this.getView().getParentView();
		DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
		// The flag is written only when a plan exists; click returns without opening anything when
		// the flag is absent.
		if(null != checkoutPlan){
			this.getPageCache().put("checkoutplan", "true");
		}
		
		if(null == checkoutPlan){
			this.getPageCache().remove("checkoutplan");
	       	label_not_start.setText(String.valueOf(nostart_count));
	       	label_doing.setText(String.valueOf(doing_count));
	       	label_failed.setText(String.valueOf(failed_count));
	       	label_delay.setText(String.valueOf(delay_count));
	       	return;
		}

		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		
		if(checkoutFlows.isEmpty()){
			
	       	label_not_start.setText(String.valueOf(nostart_count));
	       	label_doing.setText(String.valueOf(doing_count));
	       	label_failed.setText(String.valueOf(failed_count));
	       	label_delay.setText(String.valueOf(delay_count));
	       	return;
		}
		
		// Both values come from the parent home page's model and are used only by the delay check.
		String checkMethod = (String) this.getView().getParentView().getModel().getValue("checkmethod");
		Date date = (Date) this.getView().getParentView().getModel().getValue("date");
			
		for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet())
		{
			DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
			DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
			
			// Ids are compared as strings, so the numeric current user id is converted to match
			// the values read with getString("id").
			String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
			for (DynamicObject checkDetail : checkDetails) {
				
			    // A task belongs to the user if they are its executor or one of its planned
			    // executors; the set merges both, so a user listed in both places still counts the
			    // task once.
			    Set<String> userIds = new HashSet<>();

			    DynamicObject taskUser = checkDetail.getDynamicObject(EXECUTOR);
			    if (taskUser != null) {
			        userIds.add(taskUser.getString("id"));
			    }

			    DynamicObjectCollection planExecutionTors = checkDetail.getDynamicObjectCollection(PlanExecutionTor);
			    for (DynamicObject planExecutionTor : planExecutionTors) {
			        DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
			        if (user != null) {
			            userIds.add(user.getString("id"));
			        }
			    }

			    String taskType = checkDetail.getString(TASKTYPE);
			    String taskStatus = checkDetail.getString(TASKSTATUS);

			    // Entries of task type TASKSET, and tasks the user is not assigned to, are skipped
			    // entirely; status codes other than the three matched below add to no status
			    // counter.
			    if (!TASKSET.equals(taskType) && userIds.contains(currentUserId)) {
			        switch (taskStatus) {
			            case "a": // 未开始
			                nostart_count++;
			                break;
			            case "b": // 进行中
			                doing_count++;
			                break;
			            case "d": // 失败
			                failed_count++;
			                break;
			            default:
			                break;
			        }

			        // Delay is counted separately from the status counters. For example, an
			        // in-progress task that WorkBenchFormUtils.checkIsDelay reports as late raises
			        // both doing_count and delay_count. A task whose status equals the DONE type
			        // is never counted as delayed.
			        if (!TaskStatusEnum.DONE.getType().equals(taskStatus)) {
			            if (WorkBenchFormUtils.checkIsDelay(checkDetail, date, checkMethod)) {
			                delay_count++;
			            }
			        }
			    }
			}
		}
       	label_not_start.setText(String.valueOf(nostart_count));
       	label_doing.setText(String.valueOf(doing_count));
       	label_failed.setText(String.valueOf(failed_count));
       	label_delay.setText(String.valueOf(delay_count));
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		
		// Only the four count labels produce a filter value, and it is the label key itself, not a
		// status code, that is sent as filterStatusKey.
		String filterStatusKey = "";
		if (LAB_NOT_START.equals(key) || LAB_DOING.equals(key) || LAB_FAILED.equals(key) || LAB_DELAY.equals(key)) {
			filterStatusKey = key;
		}
		
		if (StringUtils.isNotEmpty(filterStatusKey)) {
		
			String hasCheckPlan =  this.getPageCache().get("checkoutplan");
			if(StringUtils.isEmpty(hasCheckPlan)){
				
				return;
			}
			
			// The workbench opens in a new main tab and receives the parent's check method, date
			// and month as custom parameters, so it starts from the same period the home page
			// shows.
			FormShowParameter showParameter = new FormShowParameter();
			
			showParameter.setFormId(DoTaskCardFormPlugin.PERSON_WORKBENCH);
			
			IDataModel homepageModel = this.getView().getParentView().getModel();
			
			showParameter.setCustomParam("checkmethod", homepageModel.getValue("checkmethod"));
			logger.info("【fcc】：checkmethod------"+SerializationUtils.toJsonString(homepageModel.getValue("checkmethod")));
			showParameter.setCustomParam("date", homepageModel.getValue("date"));
			logger.info("【fcc】：date------"+SerializationUtils.toJsonString(homepageModel.getValue("date")));
			showParameter.setCustomParam("month", homepageModel.getValue("month"));
			logger.info("【fcc】：month------"+SerializationUtils.toJsonString(homepageModel.getValue("month")));
			showParameter.setCustomParam("filterStatusKey", filterStatusKey);
			logger.info("【fcc】：filterStatusKey------"+filterStatusKey);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}
	
}
