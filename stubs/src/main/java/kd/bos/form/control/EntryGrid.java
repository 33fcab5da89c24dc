/*
 * Stand-in for the host platform's entry grid: the rows of an entry, of which some are selected.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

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

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    /** The user clicked a row: the row click listeners hear it. */
    public void rowClick(int row) {
        RowClickEvent e = new RowClickEvent(this, row);
        rowClickListeners.forEach(listener -> listener.entryRowClick(e));
    }
}
