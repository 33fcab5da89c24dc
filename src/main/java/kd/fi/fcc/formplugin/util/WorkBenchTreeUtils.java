/*
 * Builds the organisation tree shown on a checkout-plan workbench form and fills the form's tree
 * control with it. refreshOrgTree reads the plan from the form model, narrows the orgs for the
 * person and org workbench forms to those with released flow details, and hands them to
 * getTreeNode. getTreeNode limits the orgs to what the user may view, adds each org's ancestors so
 * the tree stays connected, then picks a root and builds child nodes recursively. Leaf nodes get a
 * status text from the map passed in.
 */
package kd.fi.fcc.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

public class WorkBenchTreeUtils {

    /**
     * Model field key holding the current checkout plan; refreshOrgTree reads it and stops early
     * when it is null.
     */
    private static final String CHECKOUTPLAN = "checkoutplan";

    private static Log logger = LogFactory.getLog(WorkBenchTreeUtils.class);

    /**
     * Clears the tree, rebuilds it for the current plan, caches the built tree as JSON in the page
     * cache under "treenode", and focuses the node with focusNodeId if it is given.
     */
    public static void refreshOrgTree(IFormView view, List<Long> leafOrgIdList, String focusNodeId) {
        TreeView orgTree = (TreeView) view.getControl("treeviewap");
        DynamicObject checkoutPlan = (DynamicObject) view.getModel().getValue(CHECKOUTPLAN);
        // Nodes are removed before the null check, so a form with no plan always ends up with an
        // empty tree.
        orgTree.deleteAllNodes();
        if (null == checkoutPlan) {
            return;
        }
        // Stays null for every other form, which later means no org restriction beyond the user's
        // permissions.
        Set<Long> filterOrgIds = null;
        String formName = view.getModel().getDataEntityType().getName();
        if ("fcc_workbench_person".equals(formName) || "fcc_workbench_org".equals(formName)) {
            // 按组织拆分或按人员拆分才展开状态树，合并月结展示所有组织
            filterOrgIds = new HashSet<>(10);
            QFilter orgFilter = new QFilter("plan.id", "=", checkoutPlan.getPkValue());
            orgFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());// 已发布的那些
            DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                    "org", orgFilter.toArray());
            // 获取明细表中组织不同id
            for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
                // Several detail rows can share an org; the set keeps each org id once.
                filterOrgIds.add(checkoutFlowDetail.getDynamicObject("org").getLong("id"));
            }
        }
        // Status texts are keyed by org id as a string and are only appended to leaf nodes in
        // buildTreeNode.
        Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, leafOrgIdList,
                view.getModel().getDataEntityType().getName(), view);
        TreeNode orgTreeNode = getTreeNode(checkoutPlan.getLong("id"), leafOrgToStatus, filterOrgIds);
        if (orgTreeNode != null) {
            view.getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
            orgTree.addNode(orgTreeNode);
            if (StringUtils.isNotEmpty(focusNodeId)) {
                // The focus id is looked up inside the newly built tree, so it must be the string
                // id of an org in that tree.
                orgTree.focusNode(orgTreeNode.getTreeNode(focusNodeId));
            }
        }
    }

    /**
     * 返回节点自身和所有的下级节点
     */
    public static List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode) {
        // A null parent returns this empty list rather than throwing.
        List<TreeNode> allChildren = new ArrayList<>(5);
        if (null == parentNode) {
            return allChildren;
        }
        allChildren = getAllChildren(parentNode);
        // The parent goes first, ahead of all descendants.
        allChildren.add(0, parentNode);
        return allChildren;
    }

    /**
     * 根据父节点，获取所有的下级节点
     */
    public static List<TreeNode> getAllChildren(TreeNode parentNode) {

        // parentNode must not be null here; getAllChildrenAndSelf checks this before calling.
        List<TreeNode> children = parentNode.getChildren();
        if (children == null || children.size() == 0) {
            return new ArrayList<>();
        }
        // Direct children come first, then each child's descendants in turn; for root R with
        // children A and B, and C under A, the result is A, B, C.
        List<TreeNode> result = new ArrayList<>(children);
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            result.addAll(getAllChildren(child));
        }
        return result;
    }

    /**
     * Works out which orgs the user may see, builds a filter from them, loads the plan's org view,
     * and returns the root node with all its children, or null when the root org is missing from
     * the loaded view.
     */
    public static TreeNode getTreeNode(Long planId, Map<String, String> leafOrgToStatus, Set<Long> filterOrgIds) {
        // 权限过滤器
        // fcc_checkout_flow_detail
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()),
                "fcc", "fcc_checkout_flow_detail", OrgPermissionEnum.VIEW.getValue());
        QFilter qFilter = null;
        Set<Long> treeOrgIds = new HashSet<>();
        // Without permission on all orgs, the visible orgs are the permitted ones, further limited
        // to filterOrgIds when that set is given.
        if(!permOrgResult.hasAllOrgPerm()){
            // 无全部权限，则只取拥有权限的组织
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            List<Long> intersection = new ArrayList<>(hasPermOrgs);
            if(null != filterOrgIds){
                intersection.retainAll(filterOrgIds);
            }

            // 获取当前方案的组织视图id
            long orgViewSchemaId = CheckOutViewUtil.getView(planId);
            // Ancestors are added so that every permitted org can be reached from the root even
            // when the user has no permission on its parents.
            Map<Long, List<Long>> allSuperiorOrgs = getAllSuperiorOrgs(orgViewSchemaId, intersection);
            if(!allSuperiorOrgs.isEmpty()){
                for(Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()){
                    treeOrgIds.add(entry.getKey());
                    treeOrgIds.addAll(entry.getValue());
                }
            } else {
                // With no ancestor data the orgs are used as they are; an empty intersection gives
                // an empty "in" filter.
                treeOrgIds.addAll(intersection);
            }
            // The filter always holds both the orgs and all their superiors; for org 30 under 20
            // under 10, the set is {30, 20, 10}.
            qFilter = new QFilter("org", "in", treeOrgIds);
        } else {
            // 有全部权限，如果过滤当前核算体系过滤,没有则获取全部
            if(null != filterOrgIds) {
                // 获取当前方案的组织视图id
                long orgViewSchemaId = CheckOutViewUtil.getView(planId);
                // With full permission only the released-detail orgs are narrowed, again with
                // their ancestors added.
                Map<Long, List<Long>> allSuperiorOrgs = getAllSuperiorOrgs(orgViewSchemaId, new ArrayList<Long>(filterOrgIds));
                if(!allSuperiorOrgs.isEmpty()){
                    for(Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()){
                        treeOrgIds.add(entry.getKey());
                        treeOrgIds.addAll(entry.getValue());
                    }
                } else {
                    treeOrgIds.addAll(filterOrgIds);
                }
                // When filterOrgIds is null, qFilter stays null and the whole view is loaded.
                qFilter = new QFilter("org", "in", treeOrgIds);
            }
        }
        logger.info("PermissionFilter:"+qFilter);
        // Keyed by org id as a string; each value holds at least "name", "parentid" and
        // "longnumber", as read below.
        Map<String, Map<String, String>> orgTreeMap = CheckOutViewUtil.getAllOrgByViewId(planId, qFilter, false);// 获取组织视图
        logger.info("orgTreeMap:"+orgTreeMap);
        // The flattened map is keyed by parent id and lists that parent's child org maps, which
        // buildTreeNode walks.
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(orgTreeMap);// 格式化视图
        // 从顶层组织开始创建组织树
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // If the platform root org is not in the view, the first entry whose parentid is "0"
        // becomes the root; map order decides which one is found first.
        if (orgTreeMap.get(Long.toString(rootOrgId)) == null) {
            for (Map.Entry<String, Map<String, String>> me : orgTreeMap.entrySet()) {
                Map<String, String> values = me.getValue();
                if ("0".equals(values.get("parentid"))) {
                    rootOrgId = Long.parseLong(me.getKey());
                    break;
                }
            }
        }
        logger.info("rootOrgId:"+rootOrgId);

        // Returns null when the root id is not in the map, so refreshOrgTree adds nothing.
        TreeNode rootTreeNode = createTreeNode(orgTreeMap, Long.toString(rootOrgId));
        // 创建子节点
        if (rootTreeNode != null && flatOrgTreeMap.size() > 0) {
            // The root node's id is its org id string, which is also its key in the flattened map.
            createChildNodes(flatOrgTreeMap, rootTreeNode.getId(), rootTreeNode, leafOrgToStatus);
        }
        logger.info("rootTreeNode:"+rootTreeNode);
        return rootTreeNode;
    }

    /**
     * Get all superior organizations from the list of organization IDs.
     *
     * @param viewId The organization view id.
     * @param orgIds The organization id to get superior organizations.
     * @return Map with the key of the params parameter sub organization and
     * the values of the parent id set.
     */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(long viewId, List<Long> orgIds){
        // Null or empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("view", "=", viewId);
        // 组织数量过多时不按组织过滤
        if (orgIds.size() <= 1000) {
            // Above 1000 ids the org filter is dropped and the whole view is read; the orgs that
            // were not passed in are dropped from the result below.
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            filter = filter.and(orgFilter);
        }
        // 组织过滤
        Map<Long, List<Long>> superiorOrgs = getAllSuperiorOrgs(filter, orgIds.size());
        superiorOrgs.keySet().retainAll(new HashSet<>(orgIds));
        return superiorOrgs;
    }

    /**
     * Get all superior organizations from the list of organization IDs.
     *
     * @param filter            The filters to the search face.
     * @param count             The count of organizations in param.
     * @return Map with the key of the params parameter sub organization and
     * the values of the parent id set.
     */
    private static Map<Long, List<Long>> getAllSuperiorOrgs(QFilter filter, int count) {
        // The count is only a starting capacity for the maps.
        Map<Long, List<Long>> parentIdMap = new HashMap<>(count);
        Set<String> parentNumbers = new HashSet<>(count);
        Map<Long, String> parentLongNumberMap = new HashMap<>(count);
        Map<String, Long> numberIdMap = new HashMap<>(count);
        // 查询组织结构的长编码
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllSuperiorOrgs",
                "bos_org_structure",
                "org,longnumber",
                new QFilter[]{filter}, "")) {
            // Each long number is the chain of org numbers from the top down, joined by "!", with
            // the org's own number last.
            for (Row row : ds) {
                String longNumber = row.getString("longnumber");
                Long orgId = row.getLong("org");
                // Orgs with a blank long number get an empty parent list and are not resolved
                // further.
                if (kd.bos.dataentity.utils.StringUtils.isBlank(longNumber)) {
                    // 为空的存入结果集合
                    parentIdMap.put(orgId, new ArrayList<>(0));
                } else if (longNumber.indexOf("!") == -1) {
                    // 单节点的存入结果集合
                    parentIdMap.put(orgId, new ArrayList<>(0));
                    // A single segment means a top-level org; its number is kept so that other
                    // orgs can resolve it as a parent without a further query.
                    numberIdMap.put(longNumber, orgId);
                } else {
                    // For org 30 with "A!B!C", C maps to 30, A and B become parent numbers to
                    // find, and "A!B" is stored as its parent chain.
                    String[] numbers = longNumber.split("!");
                    // 要从自己的长编码中去掉自己
                    int currentNumberIndex = numbers.length - 1;
                    String currentNumber = numbers[currentNumberIndex];
                    numberIdMap.put(currentNumber, orgId);
                    // 长编码去重
                    for (int i = 0; i < currentNumberIndex; i++) {
                        String number = numbers[i];
                        parentNumbers.add(number);
                    }
                    parentLongNumberMap.put(orgId, kd.bos.dataentity.utils.StringUtils.substringBeforeLast(longNumber, "!"));
                    // This list is filled later by getParentIdByLongNumber, in chain order.
                    parentIdMap.put(orgId, new ArrayList<>(numbers.length));
                }
            }
        }
        // 排除已知的父级
        parentNumbers.removeAll(numberIdMap.keySet());
        // 查询父级
        numberIdMap.putAll(getOrgNumberIdMap(parentNumbers));
        // 遍历查询父级的ID
        Map<String, List<Long>> longNumberIdMap = new HashMap<>(numberIdMap.size());
        // Parent numbers already found in the query were removed before this, so only the unknown
        // ones were loaded from bos_org.
        for (Map.Entry<Long, String> parentEntry : parentLongNumberMap.entrySet()) {
            getParentIdByLongNumber(parentIdMap.get(parentEntry.getKey()),
                    parentEntry.getValue(), numberIdMap, longNumberIdMap);
        }
        return parentIdMap;
    }



    private static void getParentIdByLongNumber(List<Long> orgIds, String parentLongNumber,
                                                Map<String, Long> numberIdMap, Map<String, List<Long>> longNumberIdMap) {
        // 父级的长编码
        List<Long> parentIds = longNumberIdMap.get(parentLongNumber);
        // Orgs that share the same parent chain reuse the ids already resolved for it; the ids are
        // copied into this org's list.
        if (parentIds != null) {
            orgIds.addAll(parentIds);
        } else {
            // Numbers that match no org id are skipped, so the list can be shorter than the chain.
            String[] numbers = parentLongNumber.split("!");
            if (numbers.length != 0) {
                for (String number : numbers) {
                    Long orgId = numberIdMap.get(number);
                    if (orgId != null) {
                        // The list for the first org with this chain is also the cached entry for
                        // later orgs with the same chain.
                        orgIds.add(orgId);
                    }
                }
                // 缓存父级长编码对应的ID
                longNumberIdMap.put(parentLongNumber, orgIds);
            }
        }
    }

    /**
     * Get the organization of the ID mapping.
     *
     * @param numbers The organization of the number.
     * @return The ID corresponding to the organization the organization of the key.
     */
    private static Map<String, Long> getOrgNumberIdMap(Collection<String> numbers) {
        // An empty collection returns an empty map without a query.
        if (numbers.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter numberFilter = new QFilter("number", "in", numbers);
        QFilter[] filters = new QFilter[]{numberFilter};
        // 查询父级
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "number", filters);
        // No matching orgs yields an empty map, leaving those parent numbers unresolved.
        if (CollectionUtils.isEmpty(orgObjMap)) {
            return new HashMap<>(0);
        }
        Map<String, Long> numberIdMap = new HashMap<>(orgObjMap.size());
        for (Map.Entry<Object, DynamicObject> orgEntry : orgObjMap.entrySet()) {
            DynamicObject orgObj = orgEntry.getValue();
            // If two orgs share a number, the one read last wins.
            numberIdMap.put(orgObj.getString("number"), orgObj.getLong("id"));
        }
        return numberIdMap;
    }

    /**
     * 创建树形对象 TreeNode。
     * 构造一个树节点
     */
    private static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap, String orgId) {
        // Null is returned when the map is empty or does not hold this org.
        if (orgTreeMap == null || orgTreeMap.size() == 0 || !orgTreeMap.containsKey(orgId)) {
            return null;
        }
        String rootName = orgTreeMap.get(orgId).get("name");
        TreeNode root = new TreeNode();
        // The root has an empty parent id, is opened, and starts as level 1 with its own name as
        // the full name.
        root.setParentid("");
        root.setId(orgId);
        root.setText(rootName);
        root.setIsOpened(true);
        root.setLongNumber(orgTreeMap.get(orgId).get("longnumber"));
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("isleaf", "0");
        dataMap.put("level", "1");
        dataMap.put("fullname", rootName);
        root.setData(dataMap);
        return root;
    }

    /**
     * 构造子树节点
     */
    private static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
                                             TreeNode root,
                                             Map<String, String> leafOrgToStatus) {
        // Any missing input returns null without building children.
        if (orgTreeMap == null || rootId == null || orgTreeMap.size() == 0 || root == null) {
            return null;
        }
        // 构造当前节点的所有子节点
        buildTreeNode(orgTreeMap, rootId, root, leafOrgToStatus);
        return root;
    }

    /**
     * 树形结构嵌套构建方法
     */
    private static void buildTreeNode(Map<String, List<Map<String, String>>> orgTreeMap, String rootId, TreeNode treeNode,
                                      Map<String, String> leafOrgToStatus) {
        // 找出所有上级是当前节点的节点
        List<Map<String, String>> childList = orgTreeMap.get(rootId);
        // The node's data map is expected to be a string map set by createTreeNode or by an
        // earlier call to this method.
        Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
        // A node with no entry in the flattened map is a leaf.
        if (childList == null || childList.size() == 0) {
            // 没有子节点时标记为叶子节点，并追加状态文本
            dataMap.put("isleaf", "1");
            treeNode.setLeaf(true);
            // Only leaves get a status; for "Branch" with status "Done", the text becomes "Branch
            // _ Done".
            String appendText = leafOrgToStatus.get(treeNode.getId());
            if (StringUtils.isNotEmpty(appendText)) {
                treeNode.setText(treeNode.getText() + " _ " + appendText);
            }
            return;
        }
        String parentName = dataMap.get("fullname");
        for (Map<String, String> org : childList) {
            TreeNode childNode = new TreeNode();
            String orgid = org.get("id");
            // Children with id 0 or an empty name are skipped; the id must be numeric here, or
            // Long.valueOf throws.
            if (Long.valueOf(0L).equals(Long.valueOf(orgid)) || StringUtils.isEmpty(org.get("name"))) {// 顶级 和名称为空 的节点不要
                continue;
            }
            childNode.setParentid(org.get("parentid"));
            childNode.setId(orgid);
            childNode.setText(org.get("name"));
            childNode.setIsOpened(false);
            childNode.setLongNumber(org.get("longnumber"));
            Map<String, String> childDataMap = new HashMap<>(3);
            // 默认非叶子节点，递归时再判定
            childDataMap.put("isleaf", "0");
            // The level is the number of long-number segments, so "A!B!C" gives level 3.
            childDataMap.put("level", String.valueOf(childNode.getLongNumber().split("!").length));
            // The full name joins all ancestor names with "_", for example "Group_Branch".
            childDataMap.put("fullname", parentName + "_" + org.get("name"));
            childNode.setData(childDataMap);
            treeNode.addChild(childNode);
            // Recursion continues depth-first; each child is then marked leaf or gets its own
            // children.
            buildTreeNode(orgTreeMap, orgid, childNode, leafOrgToStatus);
        }
        // 对子节点排序
        AccountingSysUtil.sortTreeNode(treeNode.getChildren());
    }
}
