/*
 * Stand-in for the host platform's listener that loads the children of a lazily loaded tree node
 * when the user opens it.
 */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
