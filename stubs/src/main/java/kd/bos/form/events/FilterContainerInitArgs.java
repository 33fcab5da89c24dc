/*
 * Stand-in for the host platform's event when a list's filter panel is set up: its columns by
 * field name, whose default values a plugin may set; its common columns (those with options) come
 * in its init event.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final Map<String, FilterColumn> columns;

    public FilterContainerInitArgs(Object source, Map<String, FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.get(fieldName);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return new FilterContainerInitEvent(columns.values().stream().filter(column -> column instanceof CommonFilterColumn).toList());
    }
}
