/*
 * Stand-in for the host platform's listener of entry row clicks.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
