/*
 * Stand-in for the host platform's list filter event: the filters of the list's query, which a
 * plugin may add to.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> filters;

    public SetFilterEvent(Object source, List<QFilter> filters) {
        super(source);
        this.filters = filters;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    private String fieldName;

    /** The event of a column header filter: the filters of the field's choices. */
    public SetFilterEvent(Object source, List<QFilter> filters, String fieldName) {
        this(source, filters);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        filters.add(filter);
    }
}
