/*
 * Stand-in for the host platform's grouping of a data set: one row a group of the group fields,
 * with each counted field holding the number of its distinct values in the group.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String> countFields = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet countDistinct(String[] fields) {
        countFields.addAll(Arrays.asList(fields));
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Set<Object>>> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            Map<String, Set<Object>> counted = groups.computeIfAbsent(key, k -> new LinkedHashMap<>());
            for (String field : countFields) {
                Object value = row.get(field);
                Set<Object> values = counted.computeIfAbsent(field, f -> new HashSet<>());
                if (value != null) {
                    values.add(value);
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(groupFields));
        names.addAll(countFields);
        List<Row> rows = new ArrayList<>();
        groups.forEach((key, counted) -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < groupFields.length; i++) {
                values.put(groupFields[i], key.get(i));
            }
            countFields.forEach(field -> values.put(field, (long) counted.get(field).size()));
            rows.add(new Row(names, values));
        });
        return new DataSet(rows);
    }
}
