/*
 * Stand-in for the host platform's tree node check event: the node, its parent's id, and whether
 * the user checked or unchecked it.
 */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, String parentNodeId, String nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    @Override
    public String getParentNodeId() {
        return (String) super.getParentNodeId();
    }

    public boolean getChecked() {
        return checked;
    }
}
