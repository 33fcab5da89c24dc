/*
 * Stand-in for the host platform's listener of a list control's filter event.
 */
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
