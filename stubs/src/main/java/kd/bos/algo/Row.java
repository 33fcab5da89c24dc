/*
 * Stand-in for the host platform's data set row: values by column name (case-insensitive) or by
 * position.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Row {
    private final List<String> names;
    private final Map<String, Object> values;

    public Row(List<String> names, Map<String, Object> values) {
        this.names = names;
        this.values = values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (String key : names) {
            if (key.equalsIgnoreCase(name)) {
                return values.get(key);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + names);
    }

    public Object get(int index) {
        return values.get(names.get(index));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public boolean containsField(String name) {
        return names.stream().anyMatch(key -> key.equalsIgnoreCase(name));
    }
}
