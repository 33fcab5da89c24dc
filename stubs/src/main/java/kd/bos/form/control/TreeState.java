/*
 * Stand-in for the host platform's client state of a tree control: the focused node, and the
 * checked nodes, each as a map of its id, parentid and text.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private Map<String, Object> focusNode;
    private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : (String) focusNode.get("id");
    }

    /** The ids of the nodes the user selected: the focused one, when there is one. */
    public List<String> getSelectedNodeId() {
        List<String> ids = new ArrayList<>();
        if (focusNode != null) {
            ids.add(getFocusNodeId());
        }
        return ids;
    }

    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }

    public List<String> getCheckedNodeIds() {
        List<String> ids = new ArrayList<>();
        checkedNodes.forEach(node -> ids.add((String) node.get("id")));
        return ids;
    }
}
