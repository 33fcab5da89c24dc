/*
 * Stand-in for the host platform's join of two data sets: rows of both sides whose "on" fields are
 * equal (an inner join), with the selected fields, read from the left side first.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private List<String> fields;

    public JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = Arrays.asList(fields);
        return this;
    }

    public DataSet finish() {
        List<Row> rightRows = new ArrayList<>();
        right.forEach(rightRows::add);
        List<Row> rows = new ArrayList<>();
        for (Row l : left) {
            for (Row r : rightRows) {
                if (on.stream().allMatch(pair -> QFilter.compare(l.get(pair[0]), r.get(pair[1])) == 0)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    fields.forEach(field -> values.put(field, l.containsField(field) ? l.get(field) : r.get(field)));
                    rows.add(new Row(fields, values));
                }
            }
        }
        return new DataSet(rows);
    }
}
