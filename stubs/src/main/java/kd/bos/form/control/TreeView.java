/*
 * Stand-in for the host platform's tree control: the nodes sent to the client and the client's
 * state (focused and checked nodes). The client keeps the node objects it was sent, so a node
 * changed after it was sent shows changed, as when the host sends the nodes at the request's end.
 * The user clicks, checks, opens and drops nodes through the node actions, which tell the
 * listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.TreeViewListener;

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
    }

    /** Adds nodes under their parent when the tree holds it, else at the top. */
    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            TreeNode parent = findNode(node.getParentid());
            if (parent == null) {
                this.nodes.add(node);
            } else {
                if (parent.getChildren() != null) {
                    parent.getChildren().removeIf(child -> child.getId().equals(node.getId()));
                }
                parent.addChild(node);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(node == null ? null : nodeMap(node));
    }

    /** A node as the client state holds it. */
    protected static Map<String, Object> nodeMap(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }

    // ---- node events, and what the server tells the client ----

    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeViewListener> treeViewListeners = new ArrayList<>();
    private final Set<String> expandedIds = new LinkedHashSet<>();
    private boolean notifyFoldingStatus;

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeViewListener(TreeViewListener listener) {
        treeViewListeners.add(listener);
    }

    /** Whether the tree tells its TreeViewListeners the nodes the user opens. */
    public void setNotifyFoldingStatus(boolean notifyFoldingStatus) {
        this.notifyFoldingStatus = notifyFoldingStatus;
    }

    /** The node with this id in the tree the client shows, or null. */
    private TreeNode findNode(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list (the top nodes or a node's children) that holds the node with this id, or null. */
    private static List<TreeNode> listHolding(String id, List<TreeNode> list) {
        for (TreeNode node : list) {
            if (node.getId().equals(id)) {
                return list;
            }
            List<TreeNode> found = node.getChildren() == null ? null : listHolding(id, node.getChildren());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Puts the node, with its children, in the place of the shown node with its id. */
    public void updateNode(TreeNode node) {
        List<TreeNode> list = listHolding(node.getId(), nodes);
        if (list != null) {
            list.replaceAll(shown -> shown.getId().equals(node.getId()) ? node : shown);
        }
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    /** Removes the node with its children; the client forgets their checks. */
    public void deleteNode(String nodeId) {
        List<TreeNode> list = listHolding(nodeId, nodes);
        if (list != null) {
            list.stream().filter(node -> node.getId().equals(nodeId)).forEach(this::uncheckTree);
            list.removeIf(node -> node.getId().equals(nodeId));
        }
    }

    private void uncheckTree(TreeNode node) {
        uncheckNode(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::uncheckTree);
        }
    }

    /** Opens a node on the client, which asks for its children when they are not loaded yet. */
    public void expand(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
            queryTreeNodeChildren(node.getParentid(), nodeId);
        }
        expandedIds.add(nodeId);
    }

    public void checkNode(TreeNode node) {
        if (!treeState.getCheckedNodeIds().contains(node.getId())) {
            treeState.getCheckedNodes().add(nodeMap(node));
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(this::checkNode);
    }

    public void uncheckNode(String nodeId) {
        treeState.getCheckedNodes().removeIf(node -> nodeId.equals(node.get("id")));
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(this::uncheckNode);
    }

    /** Unchecks the nodes only: the client does not cascade to their children. */
    public void unCheckNodesWithoutChild(List<String> nodeIds) {
        uncheckNodes(nodeIds);
    }

    /** A click on a node, as the client sends it: the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(nodeClickListeners).forEach(listener -> listener.treeNodeClick(e));
    }

    /** Asks for a node's children, as the client does when a lazily loaded node opens. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(queryListeners).forEach(listener -> listener.queryTreeNodeChildren(e));
    }

    // ---- what the user does on the tree ----

    /** The user clicks a node: it gets the focus. */
    public void nodeClick(String nodeId) {
        TreeNode node = findNode(nodeId);
        focusNode(node);
        treeNodeClick(node.getParentid(), nodeId);
    }

    /** The user checks or unchecks a node. */
    public void nodeCheck(String nodeId, boolean checked) {
        TreeNode node = findNode(nodeId);
        if (checked) {
            checkNode(node);
        } else {
            uncheckNode(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, node.getParentid(), nodeId, checked);
        new ArrayList<>(checkListeners).forEach(listener -> listener.treeNodeCheck(e));
    }

    /** The user drops a node (of this or another tree) on a node of this tree. */
    public void nodeDrag(String nodeId, String toParentId) {
        TreeNodeDragEvent e = new TreeNodeDragEvent(this, nodeId, toParentId);
        new ArrayList<>(dragListeners).forEach(listener -> listener.treeNodeDragged(e));
    }

    /** The user opens a node. */
    public void nodeExpand(String nodeId) {
        if (notifyFoldingStatus) {
            new ArrayList<>(treeViewListeners).forEach(listener -> listener.changeFoldingStatus(List.of(nodeId), List.of()));
        }
        expand(nodeId);
    }

    /** The shown nodes as text (name#id, children in brackets), with the focus, checks and open nodes. */
    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = super.getState();
        state.put("nodes", text(nodes));
        state.put("focus", treeState.getFocusNodeId());
        state.put("checked", treeState.getCheckedNodeIds());
        state.put("expanded", expandedIds);
        state.values().removeIf(value -> value == null || "[]".equals(value.toString()));
        return state;
    }

    private static String text(List<TreeNode> nodes) {
        StringBuilder out = new StringBuilder("[");
        for (TreeNode node : nodes) {
            out.append(out.length() > 1 ? ", " : "").append(node.getText()).append('#').append(node.getId())
                    .append(node.getChildren() == null ? "" : text(node.getChildren()));
        }
        return out.append(']').toString();
    }
}
