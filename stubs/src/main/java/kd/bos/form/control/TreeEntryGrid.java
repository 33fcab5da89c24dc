/*
 * Stand-in for the host platform's tree entry grid: the whole tree is folded or open, and single
 * rows may be opened or folded apart from it.
 */
package kd.bos.form.control;

import java.util.Map;
import java.util.TreeMap;

public class TreeEntryGrid extends EntryGrid {
    private final Map<Integer, String> rowStates = new TreeMap<>();

    /** Folds (true) or opens (false) the whole tree. */
    public void setCollapse(boolean collapse) {
        rowStates.clear();
        getState().put("collapse", collapse);
        getState().put("rows", rowStates.toString());
    }

    public void expand(int[] rows) {
        mark(rows, "expanded");
    }

    public void collapse(int[] rows) {
        mark(rows, "collapsed");
    }

    private void mark(int[] rows, String rowState) {
        for (int row : rows) {
            rowStates.put(row, rowState);
        }
        getState().put("rows", rowStates.toString());
    }
}
