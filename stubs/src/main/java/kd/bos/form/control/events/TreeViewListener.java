/*
 * Stand-in for the host platform's listener of a tree's folding: the nodes the user opened and
 * closed, told when the tree's notification is on.
 */
package kd.bos.form.control.events;

import java.util.List;

public interface TreeViewListener {
    void changeFoldingStatus(List<String> expandNodes, List<String> collapseNodes);
}
