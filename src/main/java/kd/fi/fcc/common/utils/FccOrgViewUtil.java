/*
 * The orgs of an org view by id, and the tree nodes built from them: the root, and the children
 * under it with the given nodes opened.
 */
package kd.fi.fcc.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.AccountingSysUtil;

/**
 * 组织视图的组织及其树节点，组织以id（Long）为键
 */
public class FccOrgViewUtil {

    /**
     * Turns the view's string org ids into Long keys, keeping the order they came in; a
     * non-numeric id would throw NumberFormatException.
     */
    public static Map<Long, Map<String, String>> getAllOrgByViewId(long viewId, QFilter filter, boolean includeDisable) {
        Map<Long, Map<String, String>> orgs = new LinkedHashMap<>();
        AccountingSysUtil.getAllOrgByViewId(viewId, filter, includeDisable)
                .forEach((id, org) -> orgs.put(Long.valueOf(id), org));
        return orgs;
    }

    /**
     * 顶层组织的根节点，没有顶层组织时为null
     */
    public static TreeNode createRootNode(Map<Long, Map<String, String>> orgMap) {
        // The helper works on string keys, so the Long keys are turned back to text first.
        return AccountingSysUtil.createTreeNode(byStringKey(orgMap));
    }

    /**
     * 在root下构造rootId的全部下级节点，expandIds中的节点展开
     */
    public static TreeNode createChildNodes(Map<Long, List<Map<String, String>>> parentToChildren, long rootId,
            TreeNode root, Set<String> expandIds) {
        // Children are built first, then the opened flag is set over the whole subtree; the root's
        // own flag is not touched.
        AccountingSysUtil.createChildNodes(byStringKey(parentToChildren), String.valueOf(rootId), root);
        open(root.getChildren(), expandIds);
        return root;
    }

    public static void sortTreeNode(List<TreeNode> nodes) {
        AccountingSysUtil.sortTreeNode(nodes);
    }

    private static void open(List<TreeNode> nodes, Set<String> expandIds) {
        // Leaves may have no child list, so recursion stops on null.
        if (nodes != null) {
            for (TreeNode node : nodes) {
                // Nodes whose id is not in expandIds are set closed, not just left as they were.
                node.setIsOpened(expandIds.contains(node.getId()));
                open(node.getChildren(), expandIds);
            }
        }
    }

    /**
     * A LinkedHashMap keeps the input order, which the tree building then follows.
     */
    private static <V> Map<String, V> byStringKey(Map<Long, V> map) {
        Map<String, V> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), value));
        return result;
    }
}
