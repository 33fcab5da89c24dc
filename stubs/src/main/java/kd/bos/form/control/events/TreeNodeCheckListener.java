/*
 * Stand-in for the host platform's listener of tree node checks.
 */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
