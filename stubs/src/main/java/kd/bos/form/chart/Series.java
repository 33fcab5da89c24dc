/*
 * Stand-in for the host platform's chart series: its name and the options set on it (an array as
 * a list), printed with the arrays inside its options by their items.
 */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Series {
    private final Map<String, Object> props = new LinkedHashMap<>();

    protected Series(String name) {
        props.put("name", name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value instanceof Object[] ? List.of((Object[]) value) : value);
    }

    /** The series' options by name: its name, data and the rest as they were set. */
    public Map<String, Object> getProps() {
        return props;
    }

    @Override
    public String toString() {
        return shown(props).toString();
    }

    private static Object shown(Object value) {
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).map(Series::shown).toList();
        }
        if (value instanceof Map) {
            Map<Object, Object> items = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> items.put(key, shown(item)));
            return items;
        }
        return value;
    }
}
