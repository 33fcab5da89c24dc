/*
 * Stand-in for the host platform's data set: rows read once, in order, from a query or SQL.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Reads the rest of the rows: how many hold the field, or how many distinct values it has. */
    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        for (Row row : this) {
            Object value = row.get(field);
            if (value != null && !(distinct && values.contains(value))) {
                values.add(value);
            }
        }
        return values.size();
    }
}
