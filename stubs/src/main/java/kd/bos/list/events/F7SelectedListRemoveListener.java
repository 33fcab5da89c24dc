/*
 * Stand-in for the host platform's listener of removals from a selected-items panel.
 */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
