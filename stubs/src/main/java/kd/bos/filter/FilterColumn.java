/*
 * Stand-in for the host platform's column of a list's filter panel: its field and default values,
 * and the panel it stands in.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final FilterContext context;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(FilterContext context) {
        this.context = context;
    }

    public FilterContext getContext() {
        return context;
    }

    public void setDefaultValue(String value) {
        defaultValues = value == null ? new ArrayList<>() : new ArrayList<>(List.of(value));
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues = new ArrayList<>(values);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
