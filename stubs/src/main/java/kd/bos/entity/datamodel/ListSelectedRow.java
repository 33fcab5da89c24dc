/*
 * Stand-in for the host platform's selected list row: the id of its object.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this(primaryKeyValue);
        this.rowKey = rowKey;
    }

    /** The row's place on its list page. */
    public int getRowKey() {
        return rowKey;
    }

    /** The row as text is its object's id. */
    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
