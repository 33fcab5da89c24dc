/*
 * Stand-in for the host platform's listener of a search box.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
