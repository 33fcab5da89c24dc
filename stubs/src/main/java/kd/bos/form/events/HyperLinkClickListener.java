/*
 * Stand-in for the host platform's listener of link cells of a grid.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
