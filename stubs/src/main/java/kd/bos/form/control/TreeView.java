/*
 * Stand-in for the host platform's tree control: the nodes sent to the client and the client's
 * state (focused and checked nodes).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        showNodes();
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
        showNodes();
    }

    public void deleteAllNodes() {
        nodes.clear();
        showNodes();
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(node == null ? null : nodeMap(node));
        getState().put("focus", node == null ? null : node.getId());
    }

    /** What the client shows: each node's text, with its children in brackets. */
    private void showNodes() {
        StringBuilder text = new StringBuilder();
        nodes.forEach(node -> text(node, text));
        getState().put("nodes", text.toString());
    }

    private static void text(TreeNode node, StringBuilder text) {
        text.append(text.length() == 0 || text.charAt(text.length() - 1) == '[' ? "" : ", ").append(node.getText());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            text.append(" [");
            node.getChildren().forEach(child -> text(child, text));
            text.append(']');
        }
    }

    /** A node as the client state holds it. */
    protected static Map<String, Object> nodeMap(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }
}
