/*
 * Stand-in for the host platform's entry grid: the rows of an entry, of which some are selected.
 */
package kd.bos.form.control;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<Integer, Boolean> lockedRows = new TreeMap<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        getState().put("selectRows", Arrays.toString(selectRows));
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** Locks or unlocks rows for editing; -1 in the rows is no row. */
    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (row >= 0) {
                lockedRows.put(row, lock);
            }
        }
        getState().put("lockedRows", lockedRows.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList().toString());
    }
}
