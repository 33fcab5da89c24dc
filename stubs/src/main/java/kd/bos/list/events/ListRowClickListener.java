/*
 * Stand-in for the host platform's listener of list row clicks.
 */
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
