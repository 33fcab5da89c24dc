/*
 * Drives the checkout home page: it keeps the date or month filter in step with the chosen check
 * method and refreshes the four child cards whenever a filter changes or the toolbar refresh is
 * clicked. Each card writes its page id into this view's page cache under its card key when it is
 * created. refreshCard reads that id, finds the child view and makes it rebind, so cards that do
 * not exist yet are simply skipped. Before binding, the month filter is preset from the stored
 * month-end checkout plans.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

public class HomePageFormPlugin extends AbstractFormPlugin{
	private static final String CHECK_METHOD = "checkmethod";

	private static final String DAY_CHECK = "day_check";
	
	private static final String MONTH_CHECK = "month_check";

	private static final String DATE_SEARCH = "date";
	
	private static final String MONTH_SEARCH = "month";
	
	private static final String REFRESH_BTN = "bar_refresh";
	
	/**
	 * These four keys must match the keys the card plugins use when they store their page ids in
	 * this view's page cache.
	 */
	private static final String DOTASK_CARD = "fcc_apphome_dotask_card";

	private static final String PROCESS_CARD = "fcc_apphome_process_card";

	private static final String PENDING_CARD = "fcc_apphome_pending_card";

	private static final String ORGRATE_CARD = "fcc_apphome_orgrate_card";
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }
	
	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        //设置日期筛选框的有效范围
        WorkBenchFormUtils.setDateRange(getView(),MONTH_SEARCH,DATE_SEARCH );
        
        //带出最近一期已下达或部分下达的月末结账计划的月份
        QFilter qFilter1 = new QFilter(MONTH_SEARCH, "<=", new Date());
		// A plan qualifies when its status is released or partly released, its cycle is month-end,
		// and its month is not after the current time.
		QFilter qFilter2 = new QFilter("planstatus", QCP.equals, CheckoutPlanStatusEnum.RELEASE.getType())
         			.or(new QFilter("planstatus", QCP.equals, CheckoutPlanStatusEnum.PARTRELEASE.getType()));
		QFilter qFilter3 = new QFilter("method", QCP.equals, CheckoutCycleEnum.MONTH_END.getValue());
		
		Map<Object, DynamicObject> monthEndPlans = BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan",
				"id,number,name,method,month,planstatus",new QFilter[]{qFilter1,qFilter2,qFilter3},"month desc");
		// The result is requested in descending month order and its first value supplies the month
		// to preset; when no plan qualifies, the month field is not set.
		List<DynamicObject> values = new ArrayList<DynamicObject>(monthEndPlans.values());
		if(values.size() > 0) {
			DynamicObject plan = values.get(0);
			Date month = plan.getDate(MONTH_SEARCH);
			this.getModel().setValue(MONTH_SEARCH, month);
		}
        
        // Visibility is set before the cards refresh, and the cards read checkmethod and date from
        // this model while they bind.
        String checkMethod = (String)this.getModel().getValue(HomePageFormPlugin.CHECK_METHOD);
        showDateSearchControl(checkMethod);
        
        refreshCard(DOTASK_CARD);
        refreshCard(PROCESS_CARD);
        refreshCard(PENDING_CARD);
        refreshCard(ORGRATE_CARD);
    }
	
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (HomePageFormPlugin.CHECK_METHOD.equals(propertyName)) {
            String checkMethod = (String)this.getModel().getValue(HomePageFormPlugin.CHECK_METHOD);
            showDateSearchControl(checkMethod);
            
            refreshCard(DOTASK_CARD);
            refreshCard(PROCESS_CARD);
            refreshCard(PENDING_CARD);
            refreshCard(ORGRATE_CARD);
        }
        
        //选择空日期后，重置日期为原有值
        if (HomePageFormPlugin.DATE_SEARCH.equals(propertyName) ||
        		HomePageFormPlugin.MONTH_SEARCH.equals(propertyName)) {
        	// Only the first change-set entry is inspected. When the user clears the field, the
        	// old value is written back and the cards are not refreshed for the empty value.
        	Object newValue = e.getChangeSet()[0].getNewValue();
      	  	Date oldValue = (Date)e.getChangeSet()[0].getOldValue();
	        if(null == newValue ) {
	        	this.getModel().setValue(propertyName, oldValue);
	        	return;
	        }
	        
        	refreshCard(DOTASK_CARD);
        	refreshCard(PROCESS_CARD);
        	refreshCard(PENDING_CARD);
        	refreshCard(ORGRATE_CARD);
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (REFRESH_BTN.equals(key)) {
            // The date range is applied again before refreshing, so a manual refresh also
            // recomputes the allowed period.
            WorkBenchFormUtils.setDateRange(getView(),MONTH_SEARCH,DATE_SEARCH );
        	refreshCard(DOTASK_CARD);
        	refreshCard(PROCESS_CARD);
        	refreshCard(PENDING_CARD);
        	refreshCard(ORGRATE_CARD);
        }
    }
    
    private void showDateSearchControl(String checkMethod){
     	// Any check method other than these two leaves the visibility of both fields unchanged.
     	if(DAY_CHECK.equals(checkMethod)){
     		this.getView().setVisible(true, DATE_SEARCH);
     		this.getView().setVisible(false, MONTH_SEARCH);
    	}else if(MONTH_CHECK.equals(checkMethod)){
    		this.getView().setVisible(true, MONTH_SEARCH);
     		this.getView().setVisible(false, DATE_SEARCH);
    	}

    }
    
    /**
     * 刷新主页卡片
     */
	private void refreshCard(String cardName) {
        String cardPageId = this.getView().getPageCache().get(cardName);
        if (StringUtils.isNotBlank(cardPageId)) {
        	IFormView childView = this.getView().getView(cardPageId);
        	if (null != childView) {
        		// updateView rebinds the child view, so the card's binding logic runs again and
        		// its figures are recomputed; sendFormAction then delivers the child's pending
        		// changes along with this view's response.
        		childView.updateView();
        		this.getView().sendFormAction(childView);
        	}
        }
    }
}
