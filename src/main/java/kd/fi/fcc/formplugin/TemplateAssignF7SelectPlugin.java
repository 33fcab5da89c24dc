/*
 * Keeps an F7 selected-items panel in step with the organizations checked in the org list, across
 * list pages. The chosen org ids are held as a list of strings in the page cache under f7. The
 * same list is copied to the fi_fcc_template app cache under template. Clicking the template list
 * resets the panel and both caches. Removing items in the panel updates the org list's checked
 * rows, and closing the form removes the app cache keys.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateAssignF7SelectPlugin  extends AbstractFormPlugin implements F7SelectedListRemoveListener, ListRowClickListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // One listener serves both remove and remove-all; RemoveClick tells them apart by whether
        // the event parameter is null.
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        BillList billList = this.getView().getControl("templatelist");
        billList.addListRowClickListener(this);
        BillList orgList = this.getControl("orglist");
        orgList.addListRowClickListener(this);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		BillList orgList = this.getControl("orglist");
		BillList templateList = this.getControl("templatelist");
		// A click on the template list clears the org selection, sends the panel an empty item
		// list and drops the cached ids.
		if(evt.getSource().equals(templateList)){
			orgList.clearSelection();
			List<ValueTextItem> f7List = new ArrayList<>(0);
			F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
			f7SelectedList.addItems(f7List);
			this.getView().getPageCache().remove("f7");
			IAppCache appCache = AppCache.get("fi_fcc_template");
			appCache.remove("template");
			return;
		}
		IAppCache appCache = AppCache.get("fi_fcc_template");
		// A false isClick flag in the app cache is removed and causes this one click to be
		// ignored; null or true goes on.
		Boolean flag = appCache.get("isClick", Boolean.class);
		if(null != flag && !flag){
			appCache.remove("isClick");
			return;
		}
		ListSelectedRowCollection orgSelectList = orgList.getSelectedRows();
		List<Long> selectOrgIds = new ArrayList<>(orgSelectList.size());
		for(ListSelectedRow row : orgSelectList){
			selectOrgIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}
		// Only rows on the current list page are compared, so ids picked on other pages stay in
		// the cached list.
		ListSelectedRowCollection currentOrgList = orgList.getCurrentListAllRowCollection();
		List<Long> currentOrgIds = new ArrayList<>(currentOrgList.size());
		for(ListSelectedRow row : currentOrgList){
			currentOrgIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}
		List<String> f7ValueList = new ArrayList<>(orgSelectList.size());
		String f7Str = this.getView().getPageCache().get("f7");
		if(StringUtils.isNotEmpty(f7Str)){
			f7ValueList = SerializationUtils.fromJsonString(f7Str, List.class);
		}
		int clickRow = evt.getRow();
		// A row of -1 removes every id on the current page from the list.
		if(-1 == clickRow){
			for(Long orgId :  currentOrgIds){
				if(f7ValueList.contains(orgId.toString())){
					f7ValueList.remove(orgId.toString());
				}
			}
		}else{
			// Otherwise checked ids are added without duplicates and unchecked ids on this page
			// are removed. Example: cached ["1","5"], page ids 1,2,3 with only 2 checked, gives
			// ["5","2"].
			List<Long> currentOrgIdsCopy = new ArrayList<>(currentOrgIds);
			currentOrgIdsCopy.removeAll(selectOrgIds);
			for(Long orgId :  selectOrgIds){
				if(!f7ValueList.contains(orgId.toString())){
					f7ValueList.add(orgId.toString());
				}
			}
			for(Long orgId : currentOrgIdsCopy){
				if(f7ValueList.contains(orgId.toString())){
					f7ValueList.remove(orgId.toString());
				}
			}
		}
		List<ValueTextItem> f7List = new ArrayList<>(orgSelectList.size());
		List<Long> f7ValueLongList = new ArrayList<>(f7ValueList.size());
		for(String orgIdStr : f7ValueList){
			f7ValueLongList.add(Long.valueOf(orgIdStr));
		}
		QFilter qFilter = new QFilter("id", "in", f7ValueLongList);
		// Org names come from the cache load, and the panel items follow that map's order rather
		// than the order of the list.
		Map<Object, DynamicObject> orgDts = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{qFilter});
		for(Map.Entry<Object, DynamicObject> orgDt : orgDts.entrySet()){
			String orgIdStr = orgDt.getKey().toString();
			String orgName = orgDt.getValue().getString("name");
			f7List.add(new ValueTextItem(orgIdStr, orgName));
		}
		F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
		f7SelectedList.addItems(f7List);
		// The page cache and the app cache always receive the same list.
		this.getView().getPageCache().put("f7", SerializationUtils.toJsonString(f7ValueList));
		appCache.put("template", f7ValueList);
		this.getView().updateView("f7selectedlistap");
	}
	@Override
	public void RemoveClick(F7SelectedListRemoveEvent e) {
		BillList orgList = this.getControl("orglist");
		// The selection is cleared and then rebuilt from the remaining ids, so page rows whose ids
		// are still in the list stay checked.
		orgList.clearSelection();
		if(e.getParam() != null){
			String f7Str = this.getView().getPageCache().get("f7");
			if(StringUtils.isNotEmpty(f7Str)){
				List<String> f7ValueList = SerializationUtils.fromJsonString(f7Str, List.class);
				f7ValueList.remove(e.getParam().toString());
				ListSelectedRowCollection currentListAllRowCollection = orgList.getCurrentListAllRowCollection();
				Set<Integer> selectRows = new HashSet<>(currentListAllRowCollection.size());
				for(ListSelectedRow row : currentListAllRowCollection){
					String orgIdStr = row.getPrimaryKeyValue().toString();
					if(f7ValueList.contains(orgIdStr)){
						selectRows.add(row.getRowKey());
					}
				}
				int[] selectRowArray =  new int[selectRows.size()];
				int i=0;
				for(Integer row: selectRows){
					selectRowArray[i++] = row;
				}
				orgList.selectRows(selectRowArray);
				this.getView().getPageCache().put("f7", SerializationUtils.toJsonString(f7ValueList));
				IAppCache appCache = AppCache.get("fi_fcc_template");
				appCache.put("template", f7ValueList);
				this.getView().updateView("f7selectedlistap");
			}
		}else{
			// A null parameter empties both caches.
			this.getView().getPageCache().remove("f7");
			IAppCache appCache = AppCache.get("fi_fcc_template");
			appCache.remove("template");
		}

	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Removing both app cache keys on close means a later opening of the form does not read
		// the selection or the isClick flag from this session.
		super.beforeClosed(e);
		IAppCache appCache = AppCache.get("fi_fcc_template");
		appCache.remove("template");
		appCache.remove("isClick");
	}
}
