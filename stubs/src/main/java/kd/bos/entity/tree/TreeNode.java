/*
 * Stand-in for the host platform's tree node: one node of a tree control, with its id, its
 * parent's id, its text, its child nodes and free data. Plain getters and setters, so that the
 * node goes to JSON and back.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private List<TreeNode> children;
    private Object data;
    private boolean isOpened;
    private boolean leaf;
    private boolean expend;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** Appends a child, creating the child list when there is none. */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Removes the node with this id, with its subtree, from wherever it hangs below this node. */
    public void deleteChildNode(String nodeId) {
        if (children != null && !children.removeIf(child -> nodeId.equals(child.getId()))) {
            children.forEach(child -> child.deleteChildNode(nodeId));
        }
    }

    /** This node or a descendant with this id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant with this id at most depth levels down, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (Objects.equals(nodeId, id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }
}
