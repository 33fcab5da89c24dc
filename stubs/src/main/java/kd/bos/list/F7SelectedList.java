/*
 * Stand-in for the host platform's selected-items panel: the items it shows; the user removes one
 * item or all, and the remove listeners hear it.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** Shows these items in place of the ones shown. */
    public void addItems(List<ValueTextItem> newItems) {
        items = new ArrayList<>(newItems);
        getState().put("items", items.toString());
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    /** The user removes the item of this value, or all items when the value is null. */
    public void remove(String value) {
        List<ValueTextItem> left = new ArrayList<>(items);
        left.removeIf(item -> value == null || item.getValue().equals(value));
        addItems(left);
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        (value == null ? removeAllListeners : removeListeners).forEach(listener -> listener.RemoveClick(e));
    }
}
