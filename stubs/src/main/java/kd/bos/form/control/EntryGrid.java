/*
 * Stand-in for the host platform's entry grid: the rows of an entry, of which some are selected.
 */
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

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
}
