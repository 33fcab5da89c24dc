/*
 * Stand-in for the finance base code's accounting-system helper: the orgs of an org view, read
 * from the org structure (bos_org_structure), and the tree nodes built from them. An org is a map
 * of strings: "id", "parentid" ("0" for a top org), "name", "longnumber" (the org numbers from the
 * top down, joined by "!") and "isleaf" ("1" or "0"), keyed by its id.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountingSysUtil {

    /** The id of the default org view schema, or 0 when there is none. */
    public static Long getDefaultViewSchemaInfoId() {
        DynamicObject schema = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                new QFilter[]{new QFilter("isdefault", "=", "1")});
        return schema == null ? 0L : schema.getLong("id");
    }

    public static Map<String, Map<String, String>> getAllOrgByViewId(long viewId) {
        return getAllOrgByViewId(viewId, null, false);
    }

    public static Map<String, Map<String, String>> getAllOrgByViewIdIncludeDisable(long viewId) {
        return getAllOrgByViewId(viewId, null, true);
    }

    /** The enabled orgs of the view (all of them when includeDisable) that pass the filter, in long-number order. */
    public static Map<String, Map<String, String>> getAllOrgByViewId(long viewId, QFilter filter, boolean includeDisable) {
        QFilter viewFilter = new QFilter("view", "=", viewId);
        if (!includeDisable) {
            viewFilter.and("org.enable", "=", "1");
        }
        Map<String, Map<String, String>> orgs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure",
                "org,parent,org.name as name,longnumber,isleaf", new QFilter[]{viewFilter, filter}, "longnumber")) {
            Map<String, String> org = new HashMap<>(8);
            org.put("id", String.valueOf(row.getLong("org")));
            org.put("parentid", String.valueOf(row.getLong("parent")));
            org.put("name", row.getString("name"));
            org.put("longnumber", row.getString("longnumber"));
            org.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
            orgs.put(org.get("id"), org);
        }
        return orgs;
    }

    /** The orgs grouped by their parent's id. */
    public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgMap) {
        Map<String, List<Map<String, String>>> parentToChildren = new HashMap<>();
        for (Map<String, String> org : orgMap.values()) {
            parentToChildren.computeIfAbsent(org.get("parentid"), k -> new ArrayList<>()).add(org);
        }
        return parentToChildren;
    }

    /** The opened root node of the first top org (parentid "0") in the map, or null when there is none. */
    public static TreeNode createTreeNode(Map<String, Map<String, String>> orgMap) {
        for (Map<String, String> org : orgMap.values()) {
            if ("0".equals(org.get("parentid"))) {
                TreeNode root = newNode(org);
                root.setParentid("");
                root.setIsOpened(true);
                return root;
            }
        }
        return null;
    }

    /** Hangs every org below rootId under the node, down to the leaves, each node's children sorted. */
    public static void createChildNodes(Map<String, List<Map<String, String>>> parentToChildren, String rootId,
            TreeNode root) {
        List<Map<String, String>> children = parentToChildren.get(rootId);
        if (children == null) {
            return;
        }
        for (Map<String, String> org : children) {
            TreeNode child = newNode(org);
            root.addChild(child);
            createChildNodes(parentToChildren, child.getId(), child);
        }
        sortTreeNode(root.getChildren());
    }

    private static TreeNode newNode(Map<String, String> org) {
        TreeNode node = new TreeNode(org.get("parentid"), org.get("id"), org.get("name"));
        node.setLongNumber(org.get("longnumber"));
        Map<String, String> data = new HashMap<>(3);
        data.put("isleaf", org.get("isleaf"));
        data.put("level", String.valueOf(org.get("longnumber").split("!").length));
        node.setData(data);
        return node;
    }

    public static TreeNode getTreeNodeById(String id, TreeNode root) {
        return root.getTreeNode(id);
    }

    /** Nodes under the parent for the tree-state node maps ("id", "text") of a tree control. */
    public static List<TreeNode> buildTreeNodeByList(TreeNode parent, List<Map<String, Object>> nodeMaps) {
        List<TreeNode> nodes = new ArrayList<>(nodeMaps.size());
        for (Map<String, Object> nodeMap : nodeMaps) {
            nodes.add(new TreeNode(parent.getId(), (String) nodeMap.get("id"), (String) nodeMap.get("text")));
        }
        return nodes;
    }

    /** Sorts sibling nodes by long number; a null list is left alone. */
    public static void sortTreeNode(List<TreeNode> nodes) {
        if (nodes != null) {
            nodes.sort(Comparator.comparing(TreeNode::getLongNumber, Comparator.nullsLast(Comparator.naturalOrder())));
        }
    }
}
