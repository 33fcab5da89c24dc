/*
 * Shows, for each organization in the home page's checkout plan, the percentage of done tasks as a
 * row of name label, progress bar and rate label, with a tooltip giving the done and total counts.
 * The same computation runs when the card binds and when the user switches tab: the "person" tab
 * counts only tasks assigned to the current user, and any other tab counts all tasks. Rows are
 * fixed controls numbered 1 to 10, addressed by a key prefix plus an index. getOrgRateMap sorts
 * the rates ascending and keeps at most ten, which renderingFlex fills in order after hiding every
 * row.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

public class OrgRateCardFormPlugin extends AbstractFormPlugin implements TabSelectListener{
	
	/**
	 * Must match the key the home page reads in refreshCard; afterCreateNewData stores this card's
	 * page id under it.
	 */
	private static final String ORGRATE_CARD = "fcc_apphome_orgrate_card";
	/**
	 * Prefix of the row panels: FLEX+1 to FLEX+10 are the ten rows, and LAB_ORG, PROGRESS and
	 * LAB_RATE take the same index suffix for the controls inside each row.
	 */
	private static final String FLEX = "flexpanelap";
	private static final String LAB_ORG = "lab_org";
	private static final String PROGRESS = "progress";
	private static final String LAB_RATE = "lab_rate";
	private static final String EXECUTOR = "executor";
	private static final String PlanExecutionTor = "planexecutiontor";
	private static final String TASKTYPE = "tasknumber.tasktype";
	private static final String TASKSTATUS = "taskstatus";
	/**
	 * Entries of this task type are excluded from both the total and the done count.
	 */
	private static final String TASKSET = "1";
	

	@Override
	public void registerListener(EventObject e) {
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);

	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		String pageId = this.getView().getPageId();
		this.getView().getParentView().getPageCache().put(ORGRATE_CARD, pageId);
	}
	
    @Override
    public void beforeBindData(EventObject e) {
    	
    	super.beforeBindData(e);
    	

    	IFormView parentView = this.getView().getParentView();
		DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
		
		// With no plan, or with no flows below, every row is hidden and the card shows nothing.
		if(null == checkoutPlan){
			
			hideAllFlex();
			return;
		}
		
		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		
		if(checkoutFlows.isEmpty()){
		
			hideAllFlex();
			return;
		}
		
		Tab tab = this.getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		// Passed into getOrgRateMap, which fills it as a second output holding the "done/total"
		// text for each organization name.
		Map<String, String> orgRateStrMap = new HashMap<>(checkoutFlows.size());
		Map<String, Integer> orgRateMap = getOrgRateMap(checkoutFlows, "person".equals(currentTab), orgRateStrMap);
		renderingFlex(orgRateMap, orgRateStrMap);
	}
	
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		
    	// Recomputes from scratch using the same steps as beforeBindData, reading the selected tab
    	// from the tab control.
    	IFormView parentView = this.getView().getParentView();
		DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
		
		if(null == checkoutPlan){
			
			hideAllFlex();
			return;
		}
		
		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		
		if(checkoutFlows.isEmpty()){
		
			hideAllFlex();
			return;
		}
		
		Tab tab = this.getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		Map<String, String> orgRateStrMap = new HashMap<>(checkoutFlows.size());
		Map<String, Integer> orgRateMap = getOrgRateMap(checkoutFlows, "person".equals(currentTab), orgRateStrMap);
		renderingFlex(orgRateMap, orgRateStrMap);
		
	}
	
	private void renderingFlex(Map<String, Integer> orgRateMap, Map<String, String> orgRateStrMap){
		
		// Hiding all ten rows first clears any rows left over from an earlier render that had more
		// organizations.
		hideAllFlex();

		int index = 1;
		// Iteration follows the LinkedHashMap order produced by getOrgRateMap, so rows run from
		// the lowest rate to the highest; the map holds at most ten entries, matching the ten row
		// controls.
		for (Map.Entry<String, Integer> entry : orgRateMap.entrySet()) {
			this.getView().setVisible(true,FLEX+index);
			Label orgName = this.getView().getControl(LAB_ORG+index);
			orgName.setText(entry.getKey());
			ProgressBar process = this.getView().getControl(PROGRESS+index);
			process.setPercent(entry.getValue());
			
			Label rate = this.getView().getControl(LAB_RATE+index);
			rate.setText(entry.getValue()+"%");
			
			// getOrgRateMap writes both maps for the same organizations, so every rendered row
			// gets a tooltip.
			if (orgRateStrMap.containsKey(entry.getKey())){
				Tips tips = new Tips();
				tips.setContent(new LocaleString(orgRateStrMap.get(entry.getKey())));
				tips.setType("text");
				rate.addTips(tips);
			}

			
			index++;
		}
	}

	private void hideAllFlex(){

		for (int i = 1; i <= 10; i++){
			this.getView().setVisible(false,FLEX+i);

		}
	}
	
	private Map<String, Integer> getOrgRateMap(Map<Object, DynamicObject> checkoutFlows, Boolean isPerson, Map<String, String> orgRateStrMap){

		Map<String, Integer> orgRateMap  = new HashMap<>(checkoutFlows.size());
		for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet())
		{
			DynamicObject checkoutFlow = checkoutFlowEntry.getValue();

			int doneTaskCount = 0;
			int allTaskCount = 0;
	
			// Rates are keyed by organization name, so when two flows belong to organizations with
			// the same name they share one entry, and the flow later in iteration order overwrites
			// the earlier one.
			String orgName = checkoutFlow.getDynamicObject("org").getString("name");
			
			DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
	
			if (isPerson){
				String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
				for (DynamicObject checkDetail : checkDetails) {
				
					// Same membership rule as the task card: the executor plus the planned
					// executors, compared as string ids.
					Set<String> userIds = new HashSet<>();
					
					DynamicObject taskUser = checkDetail.getDynamicObject(EXECUTOR);
					if (taskUser!=null){
						userIds.add(taskUser.getString("id"));					
					}
					
					DynamicObjectCollection planExecutionTors = checkDetail.getDynamicObjectCollection(PlanExecutionTor);
					for (DynamicObject planExecutionTor: planExecutionTors){
						DynamicObject user  = planExecutionTor.getDynamicObject("fbasedataid");
						if (user!=null){
							userIds.add(user.getString("id"));
						}
					}
				
					String taskType = checkDetail.getString(TASKTYPE);
					String taskStatus = checkDetail.getString(TASKSTATUS);
				
					if (!TASKSET.equals(taskType) && userIds.contains(currentUserId)){

						allTaskCount++;
						if (TaskStatusEnum.DONE.getType().equals(taskStatus)){
							doneTaskCount++;
						}
					}
				}
			}
			else{
				for (DynamicObject checkDetail : checkDetails) {
					
					String taskType = checkDetail.getString(TASKTYPE);
					String taskStatus = checkDetail.getString(TASKSTATUS);
					
					if (!TASKSET.equals(taskType)){
							
						allTaskCount++;
				
						if (TaskStatusEnum.DONE.getType().equals(taskStatus)){
							doneTaskCount++;
						}
					}
				}	
			}		
					
			// An organization with no counted tasks gets no row at all, which also avoids dividing
			// by zero. Example: 3 done out of 7 gives 42.857…, which rounds to 43 and is shown as
			// 43% with the tooltip 3/7.
			if (allTaskCount > 0){
				double taskpercent = ((double) doneTaskCount / allTaskCount) * 100;

           		int roundedTaskPercent = (int) Math.round(taskpercent);

               	orgRateMap.put(orgName,roundedTaskPercent);
				orgRateStrMap.put(orgName, doneTaskCount+"/"+allTaskCount);
			}
		}
		LinkedHashMap<String, Integer> sortedMap = sortByValue(orgRateMap);
		return getTopTen(sortedMap);
	}

	private LinkedHashMap<String, Integer> sortByValue(Map<String, Integer> map) {
		// Sorted by rate in ascending order; ties have no defined order. The keys are already
		// unique, so the merge function never runs.
		return map.entrySet().stream()
				.sorted(Map.Entry.comparingByValue())
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						Map.Entry::getValue,
						(oldValue, newValue) -> oldValue,
						LinkedHashMap::new
				));
	}

	private LinkedHashMap<String, Integer> getTopTen(Map<String, Integer> map) {
		LinkedHashMap<String, Integer> topTenMap = new LinkedHashMap<>();
		int count = 0;
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			// Keeps the first ten entries in the given order; with the ascending input from
			// sortByValue, these are the ten lowest rates.
			if (count >= 10) {
				break;
			}
			topTenMap.put(entry.getKey(), entry.getValue());
			count++;
		}
		return topTenMap;
	}

}
