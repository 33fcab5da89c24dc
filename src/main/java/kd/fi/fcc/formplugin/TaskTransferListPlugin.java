/*
 * Limits the task transfer list to records where the current user is the transferor or the
 * recipient, by adding one OR filter to the list query filters.
 */
package kd.fi.fcc.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 任务转交
 */
public class TaskTransferListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		Long userId = RequestContext.get().getCurrUserId();
		QFilter userFilter = new QFilter("transferor", "=",userId);
		userFilter.or(new QFilter("recipient","=",userId));
		filters.add(userFilter);
	}
}
