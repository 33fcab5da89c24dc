/*
 * Stand-in for the host platform's tree node drag event: the dragged node, and the node of the
 * tree it was dropped on, which becomes its new parent.
 */
package kd.bos.form.control.events;

public class TreeNodeDragEvent extends TreeNodeEvent {
    private final Object toParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, Object toParentId) {
        super(source, null, nodeId);
        this.toParentId = toParentId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
