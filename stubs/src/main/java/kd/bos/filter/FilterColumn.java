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
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(FilterContext context, String fieldName) {
        this.context = context;
        this.fieldName = fieldName;
    }

    public FilterContext getContext() {
        return context;
    }

    /** Sets one default value; null or an empty value sets none. */
    public void setDefaultValue(String value) {
        defaultValues = value == null || value.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(value));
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

    public String getFieldName() {
        return fieldName;
    }
}
