/*
 * Stand-in for the host platform's context of a list's filter panel: the values now set on it.
 */
package kd.bos.filter;

import kd.bos.entity.filter.ControlFilters;

public class FilterContext {
    private final ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
