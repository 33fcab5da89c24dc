/*
 * Stand-in for the host platform's listener of grid hyperlink clicks.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
