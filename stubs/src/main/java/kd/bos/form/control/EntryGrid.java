/*
 * Stand-in for the host platform's entry grid: the rows of an entry, of which some are selected.
 * Its package-data listeners decide, row by row, which cells are not links; a click on a link
 * cell reaches its hyperlink listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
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

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the cell of a field on a row: it is the current row, and a link cell is followed. */
    public void hyperLinkClick(String field, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        PackageDataEvent packaged = new PackageDataEvent(this, view.getModel().getEntryRowEntity(key, row));
        packageDataListeners.forEach(listener -> listener.accept(packaged));
        if (!packaged.getNoLinkKey().contains(field)) {
            hyperLinkListeners.forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, field)));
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

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    /** The user clicked a row: the row click listeners hear it. */
    public void rowClick(int row) {
        RowClickEvent e = new RowClickEvent(this);
        rowClickListeners.forEach(listener -> listener.entryRowClick(e));
    }
}
