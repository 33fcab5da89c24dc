/*
 * Stand-in for the host platform's listener of nodes dropped on a tree.
 */
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
    void treeNodeDragged(TreeNodeDragEvent e);
}
