/*
 * Edits one organization view with two trees. The left tree (bizunittree) shows the system default
 * view and loads its children on demand. The right tree (bizviewtree) shows the view being edited,
 * and the user fills it from the left by the add button or by dragging, or prunes it with the
 * delete button. The edited right tree is kept as JSON in the page cache under "viewtreenode":
 * each edit reads it through getViewTree, changes the TreeNode objects, pushes the changed nodes
 * to the control and writes the whole root back. On the Donothing operation the tree is flattened
 * into id-to-parent pairs in the parent page's cache before the form closes. The static helpers at
 * the end step through the matches of a repeated search over a lazily loaded tree, one match per
 * search.
 */
package kd.fi.fcc.formplugin.view;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.TreeViewListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.accsyscache.AccSysModelCacheService;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.fcc.common.utils.FccOrgViewUtil;
import kd.fi.fcc.formplugin.view.model.OrgTreeSearchParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 切换组织视图，列表编辑页面
 *
 */
public class CheckoutViewEdit extends AbstractFormPlugin implements ClickListener, TreeNodeCheckListener, TreeNodeDragListener, SearchEnterListener, TreeNodeClickListener
    , TreeNodeQueryListener, TreeViewListener{

    private static final Log logger = LogFactory.getLog(CheckoutViewEdit.class);

    private static final String BIZUNITTREE = "bizunittree";
    private static final String BIZVIEWTREE = "bizviewtree";

    // 勾中业务组织时是否勾中下级组织
    private static final String ISCHECKUNITCHILD = "ischeckunitchild";
    // 勾中业务视图时是否勾中下级组织
    private static final String ISCHECKORGCHILD = "ischeckorgchild";
    // 取消勾中
    private static final String BTN_UNCHECKUNIT = "btn_uncheckunit";
    // 新增节点
    private static final String BTN_ADDNODE = "btn_addnode";
    // 删除节点
    private static final String BTN_DELETENODE = "btn_deletenode";

    /**
     * Page-cache keys. The first two are handed to OrgTreeSearchParam to tell the two trees apart
     * during search. The view key also holds the whole edited right tree as JSON, and every method
     * that changes the right tree writes it back there. The filter key holds the org property name
     * last chosen, which the left-tree search reuses.
     */
    private static final String CACHEKEY_UNIT_ROOT = "unittreenode";
    private static final String CACHEKEY_VIEW_ROOT = "viewtreenode";
    private static final String CACHEKEY_FILTER_VALUE = "filterValue";

    private static final String FCC_CHECKOUT_VIEW = "fcc_checkout_view";

    /**
     * Both tree fields are assigned in initialize, which runs before registerListener attaches
     * listeners to them.
     */
    private TreeView bizunittree;
    private TreeView bizviewtree;

    @Override
    public void initialize() {
        super.initialize();
        this.bizunittree = this.getView().getControl(BIZUNITTREE);
        this.bizviewtree = this.getView().getControl(BIZVIEWTREE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click handler below only acts on the add and delete buttons and on "clear". The
        // other registered keys reach its default branch.
        this.addClickListeners(new String[] {
            ISCHECKUNITCHILD, BTN_UNCHECKUNIT, BTN_ADDNODE, BTN_DELETENODE
        });
        this.bizunittree.addTreeNodeCheckListener(this);
        this.bizviewtree.addTreeNodeCheckListener(this);
        this.bizunittree.addTreeNodeDragListener(this);
        this.bizviewtree.addTreeNodeDragListener(this);
        this.bizviewtree.addTreeNodeClickListener(this);
        this.bizunittree.addTreeNodeClickListener(this);
        this.bizunittree.addTreeNodeQueryListener(this);
        this.bizviewtree.addTreeNodeQueryListener(this);
        // Only the left tree reports folding. afterBindData turns the notification on, and
        // changeFoldingStatus keeps the "expandIds" cache in step so that reloaded left nodes keep
        // their open state.
        this.bizunittree.addTreeViewListener(this);

        // 添加搜索按钮事件
        Search orgsearchap = this.getView().getControl("orgsearchap");
        orgsearchap.addEnterListener(this);
        Search viewsearchap = this.getView().getControl("viewsearchap");
        viewsearchap.addEnterListener(this);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control)e.getSource()).getKey();
        switch (key) {
            case BTN_ADDNODE:
                this.addNode();
                break;
            case BTN_DELETENODE:
                this.deleteNode();
                break;
            // Resets the right-tree control to one childless copy of the default root. The cached
            // "viewtreenode" tree is not rewritten here.
            case "clear":
                TreeNode defaultRoot = this.getDefaultRoot();
                this.bizviewtree.deleteAllNodes();
                if (defaultRoot != null) {
                    // A new TreeNode is built from id, parent and text only, so the cached root's
                    // children are left out.
                    this.bizviewtree.addNode(new TreeNode(defaultRoot.getParentid(), defaultRoot.getId(), defaultRoot.getText()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a fresh copy of the edited right tree. showTreeView writes this cache entry from a
     * pooled thread after the "LoadViewTree" callback, so an early read can find it missing. In
     * that case this method sleeps 200 ms and re-reads, up to 300 times (about 60 seconds), and
     * gives null if the value is still absent or blank.
     */
    private TreeNode getViewTree() {
        String rootNodeCache = this.getPageCache().get(CACHEKEY_VIEW_ROOT);
        int i = 0;
        String pageId = this.getView().getPageId();
        while (rootNodeCache == null && i < 300) {
            try {
                Thread.sleep(200);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Re-reads through a PageCache bound to the page id, the same way the background task
            // in showTreeView writes the entry.
            rootNodeCache = new PageCache(pageId).get(CACHEKEY_VIEW_ROOT);
        }
        if (StringUtils.isNotBlank(rootNodeCache)) {
            return SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
        } else {
            return null;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Hides the pattern-type field, caches the default view id, builds both tree roots with
        // one level of children, and then asks the client to call back "LoadViewTree", which loads
        // the rest of the right tree.
        super.afterBindData(e);
        this.getView().setVisible(false, new String[]{"patterntype","labelpt"});
        // 获取系统默认视图
        Long defaultViewSchemaInfoId = AccountingSysUtil.getDefaultViewSchemaInfoId();

        // queryTreeNodeChildren reads "DefaultViewID" back when the user expands a left-tree node.
        this.getPageCache().put("DefaultViewID", String.valueOf(defaultViewSchemaInfoId));
        // 加载系统默认视图的树
        this.showDefaultTreeView(defaultViewSchemaInfoId);

        // The full load of the right tree waits for this callback. Until it arrives, the right
        // tree holds only its root and that root's direct children.
        this.getView().addClientCallBack("LoadViewTree");
        this.bizunittree.setNotifyFoldingStatus(true);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String callBackName = e.getName();
        if (StringUtils.isNotEmpty(callBackName)) {
            switch (callBackName) {
                case "LoadViewTree":
                    // showTreeView does nothing when "viewtreenode" is already cached. That
                    // happens for a view with no root of its own, where showDefaultTreeView
                    // already stored the tree.
                    this.showTreeView();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        QFilter qf = null;
        String filterValue = "";
        if ("orgproperty".equals(name)) {
            // Only the first change row is read. A single field edit is expected here.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject)changeData.getNewValue();
            if (newValue != null) {
                filterValue = newValue.getString("name");
                qf = new QFilter("org.orgpattern.name", "=", filterValue);
            }
            filterProperty(filterValue, qf);
        }
        // 组织类型
        if ("patterntype".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            filterValue = (String)changeData.getNewValue();
            if (StringUtils.isNotBlank(filterValue)) {
                qf = new QFilter("org.orgpattern.patterntype", "=", filterValue);
            }
            filterProperty(filterValue, qf);
        }
    }

    /**
     * Rebuilds the whole left tree at once, not lazily, from the main view narrowed by the filter.
     * It records the filter text for the left search and the serialized filter for getUnitNode,
     * and drops the saved search state because earlier matches may no longer be present.
     */
    private void filterProperty(String filterValue, QFilter qFilter) {
        this.bizunittree.deleteAllNodes();
        this.getPageCache().put(CACHEKEY_FILTER_VALUE, filterValue);
        String mainViewId = this.getPageCache().get("mainViewId");
        // unitTreeMap holds only the orgs that pass the filter. allTreeMap also holds disabled
        // orgs and is used only to look up ancestors when the filtered set has gaps.
        Map<String, Map<String, String>> unitTreeMap = AccountingSysUtil.getAllOrgByViewId(Long.parseLong(mainViewId), qFilter, false);
        Map<String, Map<String, String>> allTreeMap = AccountingSysUtil.getAllOrgByViewIdIncludeDisable(Long.parseLong(mainViewId));
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        TreeNode unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);

        // When the filtered map yields no root, reattachToKeptAncestors reattaches each org to its
        // nearest kept ancestor. The default root is then added from allTreeMap so the tree has a
        // top. Example: for the chain A→B→C where only C matches, C is rehung under A, whose
        // parentid is "0".
        if (unitRoot == null) {
            this.reattachToKeptAncestors(unitTreeMap, allTreeMap);
            TreeNode tree = getDefaultRoot();
            if (tree != null && StringUtils.isNotEmpty(tree.getId())) {
                if (unitTreeMap.get(tree.getId()) == null) {
                    unitTreeMap.put(tree.getId(), allTreeMap.get(tree.getId()));
                }
            }
            unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
            flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        }

        if (unitRoot != null) {
            AccountingSysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
            bizunittree.addNode(unitRoot);
        }

        // Stores the serialized filter, or null when there is none. getUnitNode deserializes it so
        // that dragged or checked nodes are loaded under the same filter as the visible tree.
        this.getPageCache().put("DefaultTreeFilter", qFilter == null ? null : qFilter.toSerializedString());
        //当过滤条件更新时，清空查询缓存
        removeAllSearchTreeNodeCache(this.getPageCache());
    }

    /**
     * Rewrites "parentid" of every filtered org in place. Only map values change during the
     * iteration, and the key set is untouched.
     */
    private void reattachToKeptAncestors(Map<String, Map<String, String>> unitTreeMap, Map<String, Map<String, String>> allTreeMap) {
        for (Map.Entry<String, Map<String, String>> unitTree : unitTreeMap.entrySet()) {
            Map<String, String> map = allTreeMap.get(unitTree.getKey());
            unitTreeMap.get(unitTree.getKey()).put("parentid", getParent(map.get("id"), allTreeMap, unitTreeMap));
        }
    }

    /**
     * Walks up allTreeMap from key until it reaches an ancestor present in unitTreeMap, or a node
     * whose parentid is "0" (that node's own id is returned). Example: start at C with C→B→A→"0"
     * and neither B nor A kept. The walk gets B, then A, then sees "0" and returns A. If a key is
     * absent from allTreeMap, it falls back to the root built from unitTreeMap, or to the org
     * service root id.
     */
    private String getParent(String key, Map<String, Map<String, String>> allTreeMap,
        Map<String, Map<String, String>> unitTreeMap) {
        String parent = "";
        Map<String, String> map = null;

        while (StringUtils.isBlank(parent)) {
            map = allTreeMap.get(key);
            if (null == map) {
                TreeNode treeNode = AccountingSysUtil.createTreeNode(unitTreeMap);
                if (null == treeNode) {
                    parent = String.valueOf(OrgUnitServiceHelper.getRootOrgId());
                } else {
                    parent = treeNode.getId();
                }
                // parent is now non-blank, so continue ends the loop.
                continue;
            }
            key = map.get("parentid");
            if (unitTreeMap.containsKey(key)) {
                parent = key;
            } else if ("0".equals(key)) {
                parent = map.get("id");
            }
        }
        return parent;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 保存退出
        if (args.getSource() instanceof Donothing) {
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            pageCache.put("viewschemanumber", this.getViewSchemaNumber());
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (StringUtils.isNotEmpty((String)map.get("id"))) {
                pageCache.put("accountingsys_id", (String)map.get("id"));
            }
            // rootnode is a JSON list of two values: the root id first, then the root's parentid
            // (empty for a root).
            List<String> rootnodeList = new ArrayList<>(2);
            TreeNode viewTreeNode = this.getViewTree();
            // When no edited tree can be read, nothing is cached or cancelled and the operation
            // goes on normally.
            if (viewTreeNode != null) {
                rootnodeList.add(viewTreeNode.getId());
                rootnodeList.add(viewTreeNode.getParentid());
                pageCache.put("rootnode", SerializationUtils.toJsonString(rootnodeList));
                // A LinkedHashMap keeps the pre-order of constructStruc, so each parent's entry
                // comes before its children's. Example: R→A→B gives {"A":"R","B":"A"}, and R
                // itself is left out because its parentid is empty.
                Map<String, String> savenode = new LinkedHashMap<>(16);
                List<OrgParam> orgParams = this.constructStruc(viewTreeNode);
                for (OrgParam orgParam : orgParams) {
                    savenode.put(Long.toString(orgParam.getId()), Long.toString(orgParam.getParentId()));
                }
                if (savenode.size() > 0) {
                    pageCache.put("savenode", SerializationUtils.toJsonString(savenode));
                }
                // deleteNode stores the deleted ids in this form's cache; they are copied to the
                // parent only when present.
                if (this.getPageCache().get("deletenode") != null) {
                    pageCache.put("deletenode", this.getPageCache().get("deletenode"));
                }
                args.setCancel(true);
                DynamicObject modelData = this.getModel().getDataEntity();
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                    this.getModel().getDataEntityType());
                // With the DB-only option turned off, the serialized model also carries properties
                // that are not stored in the database.
                binder.setOnlyDbProperty(false);
                DcJsonSerializer serializer = new DcJsonSerializer(binder);
                pageCache.put("modeldata", serializer.serializeToString(modelData, null));
                this.getView().getParentView().setReturnData("saveclose");
                this.getView().getModel().setDataChanged(false);
                this.getView().close();
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The accounting-system model cache is cleared after every operation, not only after
        // "saveview".
        super.afterDoOperation(e);

        if ("saveview".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                this.getModel().setDataChanged(false);
            }
        }
        clearCache();
    }

    private void clearCache() {
        new AccSysModelCacheService().clear();
    }

    /**
     * Flattens the right tree into OrgParam entries in pre-order. The root is excluded.
     */
    private List<OrgParam> constructStruc(TreeNode viewTreeNode) {
        List<OrgParam> orgParams = new ArrayList<>();
        getAllNodeInfo(orgParams, viewTreeNode);
        return orgParams;
    }

    /**
     * Each node is recorded before its children are visited. A node with an empty parentid (the
     * root) is visited but not added. Ids must be numeric strings because they go through
     * Long.parseLong.
     */
    private void getAllNodeInfo(List<OrgParam> orgParams, TreeNode viewTreeNode) {
        OrgParam param = new OrgParam();
        param.setId(Long.parseLong(viewTreeNode.getId()));
        String parentId = viewTreeNode.getParentid();
        param.setDuty(this.getViewSchemaNumber());
        param.setParentId(parentId.equals("") ? 0 : Long.parseLong(parentId));
        if (!parentId.equals("")) {
            orgParams.add(param);
        }
        List<TreeNode> childList = viewTreeNode.getChildren();
        if (childList != null && childList.size() > 0) {
            for (TreeNode childTreeNode : childList) {
                this.getAllNodeInfo(orgParams, childTreeNode);
            }
        }
    }

    /**
     * Handles every checked right-tree node. Checking the root empties the whole tree but keeps
     * the root. Checking any other node detaches it and its subtree, both in the cached tree and
     * in the control. All removed ids collect in a set that is cached as "deletenode" for
     * beforeDoOperation. The changed tree is cached at the end.
     */
    private void deleteNode() {
        List<String> rightNodes = this.bizviewtree.getTreeState().getCheckedNodeIds();
        TreeNode viewRoot = getViewTree();
        if (viewRoot != null) {
            Set<String> deleteNode = new HashSet<>(10);
            // Ids removed by earlier deletions stay in the set, so that the save drops them too.
            String deletedBefore = this.getPageCache().get("deletenode");
            if (deletedBefore != null) {
                deleteNode.addAll(SerializationUtils.fromJsonStringToList(deletedBefore, String.class));
            }
            for (String node : rightNodes) {
                TreeNode checkNodeInfo = AccountingSysUtil.getTreeNodeById(node, viewRoot);
                if (checkNodeInfo != null) {
                    String parentId = checkNodeInfo.getParentid();
                    // An empty parentid marks the right tree's root.
                    if (parentId.equals("")) {
                        List<String> deleteNodeId = new ArrayList<>();
                        getAllChildrenAndSelf(checkNodeInfo).forEach(n -> deleteNodeId.add(n.getId()));
                        // The root stays in the tree, so its own id is taken out of the deletion
                        // set.
                        deleteNodeId.remove(checkNodeInfo.getId());
                        deleteNode.addAll(deleteNodeId);
                        // 如果选中的父节点则更新整棵树
                        viewRoot.setChildren(null);
                        this.bizviewtree.deleteAllNodes();
                        this.bizviewtree.addNode(viewRoot);
                    } else {
                        viewRoot.deleteChildNode(checkNodeInfo.getId());
                        this.bizviewtree.deleteNode(checkNodeInfo.getId());

                        TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, viewRoot);
                        // An empty child list is turned into null before the parent node is pushed
                        // back to the control.
                        if (parentNode.getChildren() == null || parentNode.getChildren() != null
                            && parentNode.getChildren().isEmpty()) {
                            parentNode.setChildren(null);
                        }
                        this.bizviewtree.updateNode(parentNode);
                        this.bizviewtree.expand(parentId);

                        // The detached node still holds its children, so its whole subtree can be
                        // collected after removal.
                        List<String> deleteNodeId = new ArrayList<>();
                        getAllChildrenAndSelf(checkNodeInfo).forEach(n -> deleteNodeId.add(n.getId()));
                        deleteNode.addAll(deleteNodeId);
                    }
                }
            }
            this.getPageCache().put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
            this.getPageCache().put("deletenode", SerializationUtils.toJsonString(deleteNode));
        }
    }

    /**
     * 拖拽事件
     */
    public void treeNodeDragged(TreeNodeDragEvent evt) {
        // Merges a dragged subtree into the right tree. Ids from the dropped subtree that already
        // exist in the right tree (dumpIds) are first removed, and their children move up. The
        // subtree is then hung under the drop target, or under the target's nearest ancestor that
        // is not being removed. Example: right tree R→A→B, and left node A (child C) dropped on B.
        // dumpIds=[A], so the mount point is B. Removing A lifts B under R, and the result is
        // R→B→A→C.
        TreeView source = (TreeView)evt.getSource();
        // 只监听业务组织视图tree的拖拽事件
        if (!BIZVIEWTREE.equalsIgnoreCase(source.getKey())) {
            return;
        }
        String sourceNodeId = (String)evt.getNodeId();
        if ("".equals(sourceNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中源数据，请重新选择。", "CheckoutViewEdit_0", "fi-fcc-formplugin", new Object[0]));
            return;
        }
        String targetNodeId = (String)evt.getToParentId();

        TreeNode viewRoot = this.getViewTree();
        // 源节点
        TreeNode sourceNode = getUnitNode(Long.valueOf(sourceNodeId), true, getPageCache());

        // 目标节点
        TreeNode targetNode = AccountingSysUtil.getTreeNodeById(targetNodeId, viewRoot);

        // 所有待拖入节点
        List<TreeNode> allAppendNodes = this.getAllChildrenAndSelf(sourceNode);
        List<String> allAppendNodeIds = allAppendNodes.stream().map(TreeNode::getId).collect(Collectors.toList());

        // 所有可编辑节点
        List<TreeNode> allViewNodes = this.getAllChildrenAndSelf(viewRoot);
        List<String> allViewNodeIds = allViewNodes.stream().map(TreeNode::getId).collect(Collectors.toList());

        // 可编辑节点中已存在的
        List<String> dumpIds = allAppendNodeIds.stream().filter(allViewNodeIds::contains).collect(Collectors.toList());

        // 寻找挂载点
        TreeNode finalAppendNode = new TreeNode();
        if (targetNode != null) {
            // 向上寻找不在dumpIds内的节点
            finalAppendNode = this.getParentExcludeIds(viewRoot, targetNode, dumpIds);
        }
        String finalAppendNodeId = finalAppendNode.getId();

        // 需要更新的节点
        List<TreeNode> needUpdateNodes = this.getNeedUpdateNodes(viewRoot, dumpIds);
        // The target's children change too, so it joins the nodes pushed back to the control.
        if (targetNode != null) {
            needUpdateNodes.add(targetNode);
        }

        // 删除已存在的
        this.removeNodes(viewRoot, dumpIds);
        // When the dragged node is the main view's root, only its children are hung under the
        // mount point, so the right tree keeps a single root.
        if ("".equals(sourceNode.getParentid())) {
            // 要拖拽的源节点本身为组织视图树的根节点
            List<TreeNode> children = sourceNode.getChildren();
            for (TreeNode child : children) {
                child.setParentid(finalAppendNodeId);
                finalAppendNode.addChild(child);
            }
        } else {
            sourceNode.setParentid(finalAppendNodeId);
            finalAppendNode.addChild(sourceNode);
        }

        // Changed parents are pushed to the control first. Then the path down to the mount point
        // is expanded, and the changed tree is cached.
        this.bizviewtree.updateNodes(needUpdateNodes);
        this.expandUp(this.bizviewtree, viewRoot, finalAppendNode);
        this.getPageCache().put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
    }

    /**
     * 将左树选中的组织添加到右树选中的节点下
     */
    private void addNode() {
        // Copies left-tree orgs under the single checked right-tree node. The left selection is
        // the checked nodes, or the focused node when nothing is checked. Ids already in the right
        // tree are removed first, and their children move up. The selected orgs are rebuilt as a
        // small tree whose top-level children are attached, sorted, under the checked node.
        List<String> rightNodes = this.bizviewtree.getTreeState().getCheckedNodeIds();
        // 必须从视图树中选中一个节点作为父节点，才能进行下一步操作
        if (rightNodes.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择一个组织作为上级，当前已选数量：%s。", "CheckoutViewEdit_1", "fi-fcc-formplugin", new Object[] {rightNodes.size()}));
            return;
        }

        Map<String, Object> leftFocusNode = this.bizunittree.getTreeState().getFocusNode();
        List<Map<String, Object>> leftNodes = this.bizunittree.getTreeState().getCheckedNodes().size() == 0
            ? (null == leftFocusNode ? Collections.EMPTY_LIST : Collections.singletonList(leftFocusNode))
            : this.bizunittree.getTreeState().getCheckedNodes();

        // 选中0个节点
        if (leftNodes.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要添加的组织。", "CheckoutViewEdit_2", "fi-fcc-formplugin", new Object[0]));
            return;
        }

        String viewCheckedId = rightNodes.get(0);
        TreeNode viewRoot = this.getViewTree();
        List<TreeNode> viewNodeAll = this.getAllChildrenAndSelf(viewRoot);
        List<String> viewIdAll = viewNodeAll.stream().map(TreeNode::getId).collect(Collectors.toList());

        TreeNode viewCheckedNode = AccountingSysUtil.getTreeNodeById(viewCheckedId, viewRoot);
        // The right root's id is taken out so that selecting the root on the left never marks the
        // right root as a duplicate to remove.
        List<TreeNode> unitCheckedNodes = AccountingSysUtil.buildTreeNodeByList(viewCheckedNode, leftNodes);
        unitCheckedNodes.removeIf(node -> node.getId().equals(viewRoot.getId()));

        List<String> dumpIds = unitCheckedNodes.stream().map(TreeNode::getId).filter(viewIdAll::contains)
            .collect(Collectors.toList());

        // getAllNode returns the selected orgs under a single top node. Only that node's children
        // are attached below, never the node itself.
        TreeNode finalAppendNode = this.getAllNode();

        // 需要更新的节点
        List<TreeNode> needUpdateNodes = this.getNeedUpdateNodes(viewRoot, dumpIds);

        // 唯一父节点
        needUpdateNodes.add(viewCheckedNode);

        // 删除已存在的
        this.removeNodes(viewRoot, dumpIds);

        this.bizviewtree.updateNodes(needUpdateNodes);
        if (finalAppendNode.getChildren() != null) {
            for (TreeNode child : finalAppendNode.getChildren()) {
                // Each attached top-level org is unchecked in the left tree once it has been
                // copied.
                this.clearSelectNode(child);
                child.setParentid(viewCheckedNode.getId());
                // A null child list has to be created through addChild. An existing list is
                // appended to directly.
                if (viewCheckedNode.getChildren() == null) {
                    viewCheckedNode.addChild(child);
                } else {
                    viewCheckedNode.getChildren().add(child);
                }
            }
        }
        // The children are re-sorted after appending. The node is then checked again, and the
        // changed tree is cached.
        AccountingSysUtil.sortTreeNode(viewCheckedNode.getChildren());
        this.bizviewtree.checkNode(viewCheckedNode);
        this.getPageCache().put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
    }

    /**
     * Takes the id of a copied node and unchecks that id in the left tree.
     */
    private void clearSelectNode(TreeNode viewCheckedNode) {
        this.bizunittree.uncheckNode(viewCheckedNode.getId());
    }

    /**
     * Builds a tree of the selected left orgs from the main view. It uses the same fallback as
     * filterProperty: when no root comes out, each org is reattached to its nearest selected
     * ancestor, and the default root is added as the top.
     */
    private TreeNode getAllNode() {
        Map<String, Object> leftFocusNode = this.bizunittree.getTreeState().getFocusNode();
        List<Map<String, Object>> leftNodes = this.bizunittree.getTreeState().getCheckedNodes().size() == 0
                ? (null == leftFocusNode ? Collections.EMPTY_LIST : Collections.singletonList(leftFocusNode))
                : this.bizunittree.getTreeState().getCheckedNodes();
        Long mainViewId = Long.parseLong(this.getPageCache().get("mainViewId"));
        Map<String, Map<String, String>> unitTreeMap =
                this.getSelectInfo(AccountingSysUtil.getAllOrgByViewId(mainViewId), leftNodes);
        removeRepetition(unitTreeMap);
        Map<String, Map<String, String>> allTreeMap = AccountingSysUtil.getAllOrgByViewId(mainViewId);
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        TreeNode unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
        if (unitRoot == null) {
            this.reattachToKeptAncestors(unitTreeMap, allTreeMap);
            TreeNode tree = this.getDefaultRoot();
            if (tree != null) {
                if (unitTreeMap.get(tree.getId()) == null) {
                    unitTreeMap.put(tree.getId(), allTreeMap.get(tree.getId()));
                }
            }
            unitRoot = AccountingSysUtil.createTreeNode(unitTreeMap);
            flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(unitTreeMap);
        }
        // 获取树
        AccountingSysUtil.createChildNodes(flatOrgTreeMap, unitRoot.getId(), unitRoot);
        return unitRoot;
    }

    private void removeRepetition(Map<String, Map<String, String>> unitTreeMap) {
        TreeNode viewRoot = this.getViewTree();
        List<TreeNode> allViewNodes = this.getAllChildrenAndSelf(viewRoot);
        Set<String> nodeIds = unitTreeMap.keySet();
        Iterator<TreeNode> iterator = allViewNodes.iterator();
        while (iterator.hasNext()) {
            TreeNode node = iterator.next();
            if (nodeIds.contains(node.getId())) {
                iterator.remove();
                if (node.getChildren() != null) {
                    for (TreeNode n : node.getChildren()) {
                        n.setParentid(node.getParentid());
                    }
                }
            }
        }
    }

    /**
     * Narrows the main view's org map, in place, to the selected left nodes. Each kept org whose
     * parentid is not "0" takes the parentid the left tree reported for it. Example: selecting
     * node "5" reported under "3" keeps entry 5 with parentid "3", while a top org keeps "0". The
     * same map object is returned.
     */
    private Map<String, Map<String, String>> getSelectInfo(Map<String, Map<String, String>> unitTreeMap,
        List<Map<String, Object>> leftNodes) {
        List<Object> selectedIds = new ArrayList<>(leftNodes.size());
        Map<String, String> idParentidMap = new HashMap<>(leftNodes.size());
        for (Map<String, Object> leftNode : leftNodes) {
            selectedIds.add(leftNode.get("id"));
            idParentidMap.put((String)leftNode.get("id"), (String)leftNode.get("parentid"));
        }
        // Removing keys from the key set removes those entries from the backing map, so
        // unitTreeMap itself shrinks.
        unitTreeMap.keySet().retainAll(selectedIds);
        unitTreeMap.keySet().forEach(x -> {
            if (!"0".equals(unitTreeMap.get(x).get("parentid"))) {
                unitTreeMap.get(x).put("parentid", idParentidMap.get(x));
            }
        });
        return unitTreeMap;
    }

    private Long getParamAccsysId() {
        this.getView().getFormShowParameter().getCustomParams();
        return 0L;
    }

    // orgViewSchema编码规则：累加账套id+":"+orgView 编号
    private String getViewSchemaNumber() {
        // The form's "number" value must be set, or toString fails while the schema number is
        // being built.
        return this.getParamAccsysId() + ":" + this.getModel().getValue("number").toString();
    }

    /**
     * 显示系统默认视图的默认树
     * 
     * @param orgDefaultViewSchemaId 系统默认视图shcmea id
     */
    private void showDefaultTreeView(Long orgDefaultViewSchemaId) {
        // Sets up both trees. The left root is the main view's org with parent.id 0, cached as
        // "DefaultRoot", with its direct children loaded. The right root is found the same way in
        // this form's own view. If that view has no root yet, the right tree starts as a copy of
        // the default root.
        this.getPageCache().put("mainViewId", orgDefaultViewSchemaId + "");
        Map<Long, Map<String, String>> unitTreeMap =
            FccOrgViewUtil.getAllOrgByViewId(orgDefaultViewSchemaId, new QFilter("parent.id", "=", 0), false);
        TreeNode unitRoot = FccOrgViewUtil.createRootNode(unitTreeMap);
        IPageCache cache = this.getPageCache();
        cache.put("DefaultRoot", SerializationUtils.toJsonString(unitRoot));
        if (unitRoot != null) {
            cache.put("DefaultRootId", unitRoot.getId());
        }
        String pageId = this.getView().getPageId();
        if (unitRoot == null) {
            return;
        }
        unitRoot.setChildren(getDirectChildTreeNodes(orgDefaultViewSchemaId, Long.parseLong(unitRoot.getId())));
        this.bizunittree.addNode(unitRoot);
        Set<String> expandids = new HashSet<>(2);
        expandids.add(unitRoot.getId());
        // Starts the folding state with the left root open. getUnitNode and changeFoldingStatus
        // read and update this set.
        this.getPageCache().put("expandIds", SerializationUtils.toJsonString(expandids));

        Long orgViewSchemaId = this.getModel().getDataEntity().getLong("id");
        Map<Long, Map<String, String>> viewTreeMap =
            FccOrgViewUtil.getAllOrgByViewId(orgViewSchemaId, new QFilter("parent.id", "=", 0), false);
        TreeNode viewRoot = FccOrgViewUtil.createRootNode(viewTreeMap);
        // A view with no root of its own gets the default root. "viewtreenode" is cached at once,
        // so showTreeView later skips its full load.
        if (viewRoot == null) {
            viewRoot = this.getDefaultRoot();
            cache.put("ViewRoot", SerializationUtils.toJsonString(viewRoot));
            new PageCache(pageId).put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(viewRoot));
        } else {
            cache.put("ViewRoot", SerializationUtils.toJsonString(viewRoot));
            // Only the direct children are attached now. The "LoadViewTree" callback fills in the
            // rest later.
            viewRoot.setChildren(getDirectChildTreeNodes(orgViewSchemaId, Long.parseLong(viewRoot.getId())));
        }
        cache.put("ViewRootId", viewRoot.getId());

        this.bizviewtree.addNode(viewRoot);
    }

    /**
     * 显示视图树
     */
    private void showTreeView() {
        // Runs once per page. It builds the complete right tree under the cached "ViewRoot" from
        // every org in this view, and pushes the root's children to the control. The JSON is then
        // written to "viewtreenode" from a pooled thread, and getViewTree waits for that write.
        if (this.getPageCache().get(CACHEKEY_VIEW_ROOT) == null) {
            Long orgViewSchemaId = this.getModel().getDataEntity().getLong("id");
            Map<Long, Map<String, String>> viewTreeMap = FccOrgViewUtil.getAllOrgByViewId(orgViewSchemaId, null, false);
            Map<Long, List<Map<String, String>>> parentToChildrenMap = this.getOrgTreeMap(viewTreeMap);
            TreeNode viewRoot = SerializationUtils.fromJsonString(this.getPageCache().get("ViewRoot"), TreeNode.class);
            TreeNode fullViewRoot = FccOrgViewUtil.createChildNodes(parentToChildrenMap, Long.parseLong(viewRoot.getId()), viewRoot, new HashSet<>());
            // Replacing the root's children with the fully built ones means the client no longer
            // needs lazy queries for the right tree.
            bizviewtree.updateNodes(fullViewRoot.getChildren());

            String pageId = this.getView().getPageId();
            ThreadPools.executeOnceIncludeRequestContext("showTreeView", () -> {
                new PageCache(pageId).put(CACHEKEY_VIEW_ROOT, SerializationUtils.toJsonString(fullViewRoot));
            });
        }
    }

    /**
     * Each call deserializes a new copy, so callers may change the result without touching the
     * cached default root.
     */
    private TreeNode getDefaultRoot() {
        return SerializationUtils.fromJsonString(this.getPageCache().get("DefaultRoot"), TreeNode.class);
    }

    /**
     * 将orgMap转换为<father, List<child>>格式的map(继承)
     * 
     * @param orgMap（<OrgId, Map<String, TreeNode相关属性>>）
     * @return 将orgMap转换成<Long, List<Map<String,String>>>格式的map(继承)
     */
    private static Map<Long, List<Map<String, String>>> getOrgTreeMap(Map<Long, Map<String, String>> orgMap) {
        Map<Long, List<Map<String, String>>> pcMap = new HashMap<>();
        if (orgMap != null) {
            for (Map.Entry<Long, Map<String, String>> entry : orgMap.entrySet()) {
                String parentid = entry.getValue().get("parentid");
                if (StringUtils.isNotEmpty(parentid)) {
                    pcMap.computeIfAbsent(Long.valueOf(parentid), k -> new ArrayList<>()).add(entry.getValue());
                }
            }
        }
        return pcMap;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        Control treeView = (Control)e.getSource();
        boolean isCheckUnitChild = (boolean)this.getModel().getValue(ISCHECKUNITCHILD);
        boolean isCheckOrgChild = (boolean)this.getModel().getValue(ISCHECKORGCHILD);
        if (treeView.getKey().equals(BIZUNITTREE) && isCheckUnitChild) {
            String nodeId = (String)e.getNodeId();
            TreeNode checkNodeInfo = getUnitNode(Long.valueOf(nodeId), true, getPageCache());
            if (checkNodeInfo == null) {
                return;
            }
            List<String> checkedNodeIds = this.bizunittree.getTreeState().getCheckedNodeIds();
            boolean empty = this.bizviewtree.getTreeState().getSelectedNodeId().isEmpty();
            // With nothing selected on the right, containsAll is forced to false, so the buttons
            // stay enabled.
            boolean containsAll = empty ? false : checkedNodeIds.containsAll(this.bizviewtree.getTreeState().getSelectedNodeId());
            // The buttons are disabled only when every selected right-tree id is also checked on
            // the left and the node has a parent.
            if (containsAll && StringUtils.isNotBlank(e.getParentNodeId())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[] {BTN_ADDNODE, BTN_DELETENODE});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {BTN_ADDNODE, BTN_DELETENODE});
            }
            // The fully loaded subtree is pushed first, so the descendant nodes exist in the
            // control before they are checked or unchecked.
            this.bizunittree.updateNode(checkNodeInfo);

            List<TreeNode> allChildren = this.getAllChildren(checkNodeInfo);
            // The state tree tells which way to cascade: a node now in the checked list checks its
            // descendants, otherwise they are unchecked.
            if (checkedNodeIds.contains(nodeId)) {
                this.bizunittree.checkNodes(allChildren);
            } else {
                List<String> allChildrenIds = allChildren.stream().map(TreeNode::getId).collect(Collectors.toList());
                this.bizunittree.unCheckNodesWithoutChild(allChildrenIds);
            }
        } else if (treeView.getKey().equals(BIZVIEWTREE)) {
            TreeNode viewTreeNode = getViewTree();
            String nodeId = (String)e.getNodeId();
            // The node is looked up in the cached right tree, because the control does not give
            // its descendants.
            TreeNode checkNodeInfo = AccountingSysUtil.getTreeNodeById(nodeId, viewTreeNode);
            if (e.getChecked()) {
                if (StringUtils.isNotBlank(e.getParentNodeId())) {
                    this.bizunittree.getTreeState().getSelectedNodeId();
                    this.getView().setEnable(Boolean.valueOf(true), new String[] {BTN_ADDNODE, BTN_DELETENODE});
                }
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[] {BTN_ADDNODE, BTN_DELETENODE});
            }

            List<String> checkedNodeIds = this.bizviewtree.getTreeState().getCheckedNodeIds();

            List<TreeNode> allChildren = this.getAllChildren(checkNodeInfo);
            if (isCheckOrgChild) {
                if (checkedNodeIds.contains(nodeId)) {
                    this.bizviewtree.checkNodes(allChildren);
                } else {
                    List<String> allChildrenIds = allChildren.stream().map(TreeNode::getId).collect(Collectors.toList());
                    this.bizviewtree.unCheckNodesWithoutChild(allChildrenIds);
                }
            }

        }
    }

    /**
     * 获取某个子树的所有子节点
     * 
     * @param parentNode 父节点
     * @return 所有子节点
     */
    private List<TreeNode> getAllChildren(TreeNode parentNode) {
        // Collects every descendant of parentNode. Direct children come first, then each child's
        // own descendants. Example: A→[B→[D], C] gives [B, C, D]. A leaf, or a node with a null
        // child list, gives a new empty list.
        List<TreeNode> children = parentNode.getChildren();
        if (children == null || children.size() == 0) {
            return new ArrayList<>();
        } else {
            List<TreeNode> result = new ArrayList<>(children);
            for (TreeNode node : children) {
                result.addAll(getAllChildren(node));
            }
            return result;
        }
    }

    /**
     * The node itself is appended after its descendants.
     */
    private List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode) {
        List<TreeNode> allChildren = this.getAllChildren(parentNode);
        allChildren.add(parentNode);
        return allChildren;
    }

    /**
     * 获取拖拽节点后需要更新的节点列表
     */
    private List<TreeNode> getNeedUpdateNodes(TreeNode viewRoot, List<String> dumpIds) {
        List<TreeNode> needUpdateNodes = new ArrayList<>(dumpIds.size());
        Set<String> updateIds = new HashSet<>(dumpIds.size());
        for (String dumpId : dumpIds) {
            TreeNode parentExcludeNode = getParentExcludeIds(viewRoot, AccountingSysUtil.getTreeNodeById(dumpId, viewRoot), dumpIds);
            if (updateIds.add(parentExcludeNode.getId())) {
                needUpdateNodes.add(parentExcludeNode);
            }
        }
        return needUpdateNodes;
    }

    /**
     * Expands every ancestor of treeNode and treeNode itself. Ancestors are found by following
     * parentid through treeRoot up to the node whose parentid is empty.
     */
    private void expandUp(TreeView treeView, TreeNode treeRoot, TreeNode treeNode) {
        List<TreeNode> parentNodes = getParentNodesAndSelf(treeRoot, treeNode);
        parentNodes.forEach(x -> treeView.expand(x.getId()));
    }

    private List<TreeNode> getParentNodesAndSelf(TreeNode treeRoot, TreeNode treeNode) {
        List<TreeNode> parentNodes = getParentNodes(treeRoot, treeNode);
        parentNodes.add(treeNode);
        return parentNodes;
    }

    private List<TreeNode> getParentNodes(TreeNode treeRoot, TreeNode treeNode) {
        String parentId = treeNode.getParentid();
        if ("".equals(parentId)) {
            return new ArrayList<>();
        }
        List<TreeNode> result = new ArrayList<>();
        TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, treeRoot);
        result.add(parentNode);
        result.addAll(getParentNodesAndSelf(treeRoot, parentNode));
        return result;
    }

    /**
     * 取targetNode向上的父节点，这些父节点不能在dumpIds内
     */
    private TreeNode getParentExcludeIds(TreeNode viewRoot, TreeNode targetNode, List<String> dumpIds) {
        if (!dumpIds.contains(targetNode.getId())) {
            return targetNode;
        }
        String parentId = targetNode.getParentid();
        if ("".equals(parentId)) {
            return targetNode;
        }
        TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, viewRoot);
        return getParentExcludeIds(viewRoot, parentNode, dumpIds);
    }

    /**
     * 删除nodes，如果存在子节点则提升到父节点下面
     */
    private void removeNodes(TreeNode root, List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            TreeNode node = AccountingSysUtil.getTreeNodeById(nodeId, root);
            if (node == null) {
                continue;
            }
            String parentId = node.getParentid();
            // 根节点不处理
            if ("".equals(parentId)) {
                continue;
            }
            List<TreeNode> childNodes = node.getChildren();
            TreeNode parentNode = AccountingSysUtil.getTreeNodeById(parentId, root);
            List<TreeNode> parentChilds = parentNode.getChildren();
            parentChilds.removeIf(x -> x.getId().equals(nodeId));
            if (parentChilds.isEmpty()) {
                parentNode.setChildren(null);
            }

            if (childNodes == null) {
                continue;
            }

            for (TreeNode childNode : childNodes) {
                parentNode.addChild(childNode);
                childNode.setParentid(parentId);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        String searchText = e.getText();
        Search search = (Search)e.getSource();
        QFilter orgFilter = null;

        OrgTreeSearchParam searchParam;
        if ("orgsearchap".equals(search.getKey())) {
            TreeView treeView = this.getControl(BIZUNITTREE);
            String viewId = this.getPageCache().get("mainViewId");
            String filterValue = this.getPageCache().get(CACHEKEY_FILTER_VALUE);
            if (StringUtils.isNotBlank(filterValue)) {
                orgFilter = new QFilter("org.orgpattern.name", "=", filterValue);
            }
            searchParam = new OrgTreeSearchParam(searchText, this.getView(), treeView, CACHEKEY_UNIT_ROOT, Long.parseLong(viewId), orgFilter);
        } else {
            TreeView treeView = this.getControl(BIZVIEWTREE);
            String viewId = this.getModel().getValue("id").toString();
            searchParam = new OrgTreeSearchParam(searchText, this.getView(), treeView, CACHEKEY_VIEW_ROOT, Long.parseLong(viewId), orgFilter);
        }
        searchFromLazyOrgTree(searchParam);
    }

    public Long getSchemaId(Long orgDefaultViewSchemaId, Long id) {
        return 0L;
    }

    /**
     * 清空树搜索相关的缓存
     */
    public static void removeAllSearchTreeNodeCache(IPageCache pageCache) {
        pageCache.remove("_searchNodes");
        pageCache.remove("_oldSearchText");
        pageCache.remove("_oldSearchViewSchema");
        pageCache.remove("_resultTotalCacheKey");
    }

    /**
     * 先序遍历树节点，遍历时使用子节点列表的副本
     */
    public static void preTravel(TreeNode node, Consumer<TreeNode> consumer) {
        consumer.accept(node);
        if (!CollectionUtils.isEmpty(node.getChildren())) {
            List<TreeNode> childClone = new ArrayList<>(node.getChildren());
            for (TreeNode child : childClone) {
                preTravel(child, consumer);
            }
        }
    }

    /**
     * 在节点数据中记录层级（根节点为1），并按层级分组返回
     */
    public static ListMultimap<Integer, TreeNode> tagNodeWithLevel(TreeNode rootNode, Map<String, TreeNode> idNodeMap) {
        LinkedListMultimap<Integer, TreeNode> levelNodeMap = LinkedListMultimap.create();
        preTravel(rootNode, x -> {
            Map<String, String> data = (Map<String, String>)x.getData();
            if (Objects.equals(rootNode, x)) {
                data.put("level", "1");
            } else {
                Map<String, String> parentData = (Map<String, String>)idNodeMap.get(x.getParentid()).getData();
                data.put("level", String.valueOf(Integer.parseInt(parentData.get("level")) + 1));
            }
            int curLevel = Integer.parseInt(data.get("level"));
            levelNodeMap.put(curLevel, x);
        });
        return levelNodeMap;
    }

    /**
     * 从惰性加载组织树中搜索元素，<br/>
     * 与上次搜索文本相同时，从上次剩余的结果中继续查找下一个 <br/>
     *
     * @param searchParam 树搜索需要的参数{@link OrgTreeSearchParam}
     */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam searchParam) {
        // Steps through the matches one at a time, keeping state in the page cache.
        // "_oldSearchViewSchema" invalidates the state when the view changes. "_oldSearchText"
        // detects a repeated search. "_searchNodes" holds the unvisited matches, and
        // "_resultTotalCacheKey" holds the count from the query. Example with three matches: each
        // search focuses the next one and leaves 2, 1, then 0. The fourth search reports
        // completion and clears the text, so the fifth starts over.
        if (searchParam == null) {
            return;
        }
        String searchText = searchParam.getSearchText();

        if (StringUtils.isBlank(searchText)) {
            return;
        }
        String orgViewNumber = searchParam.getOrgViewNumber();
        List<TreeNode> treeNodes = Collections.EMPTY_LIST;

        IPageCache pageCache = searchParam.getPageCache();
        //orgViewNumber作为判断当前缓存准不准确的依据，如果变了就从头寻找
        if (!orgViewNumber.equals(pageCache.get("_oldSearchViewSchema"))) {
            removeAllSearchTreeNodeCache(pageCache);
        }
        pageCache.put("_oldSearchViewSchema", orgViewNumber);
        String oldSearchText = pageCache.get("_oldSearchText");
        pageCache.put("_oldSearchText", searchText);

        //和上次搜索相同的文本就直接从缓存里去取
        if (searchText.equals(oldSearchText)) {
            String searchNodesCache = pageCache.get("_searchNodes");
            if (StringUtils.isNotBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            pageCache.remove("_searchNodes");
            treeNodes = searchTreeNode(searchParam);

            // An empty query result ends the search here with the "no data" tip.
            if (finishSearch(searchParam, treeNodes, true)) {
                return;
            }
            // The original count lets the private overload tell a failure on the very first lookup
            // from one after some matches were shown.
            pageCache.put("_resultTotalCacheKey", Integer.toString(treeNodes.size()));
        }

        //剩余结果为空说明已查找完毕，否则继续查找下一个
        if (CollectionUtils.isEmpty(treeNodes)) {
            finishSearch(searchParam, treeNodes, false);
        } else {
            searchFromLazyOrgTree(searchParam, treeNodes);
        }
    }

    /**
     * 按名称查询视图中匹配的组织结构节点
     */
    private static List<TreeNode> searchTreeNode(OrgTreeSearchParam searchParam) {
        List<TreeNode> treeNodes = new ArrayList<>();
        String searchText = searchParam.getSearchText();
        String orgViewNumber = searchParam.getOrgViewNumber();
        String selectFields = "id,org,org.name name,parent,longnumber";
        QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
        QFilter nameFilter = new QFilter("org.name", "like", "%" + searchText + "%");
        viewFilter = viewFilter.and(nameFilter);
        if (null != searchParam.getOrgFilter()) {
            viewFilter.and(searchParam.getOrgFilter());
        }
        QFilter[] filters = new QFilter[] {viewFilter};
        String orderBy = "level,longnumber";
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(CheckoutViewEdit.class.getName() + "searchTreeNode", "bos_org_structure", selectFields, filters, orderBy)) {
            for (Row structObj : ds) {
                String orgId = structObj.getString("org");
                TreeNode treeNode = new TreeNode(structObj.getString("parent"), orgId, structObj.getString("name"));
                treeNode.setExpend(true);
                treeNode.setLongNumber(structObj.getString("longnumber"));
                treeNodes.add(treeNode);
            }
        }
        return treeNodes;
    }

    /**
     * @param searchParam 树搜索需要的参数{@link OrgTreeSearchParam}
     * @param treeNodes 待查找的树节点
     */
    private static void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
        IPageCache pageCache = searchParam.getPageCache();
        String resultTotal = pageCache.get("_resultTotalCacheKey");
        boolean firstTimeCheck = StringUtils.isNotBlank(resultTotal) && Integer.parseInt(resultTotal) == treeNodes.size();

        TreeView treeView = searchParam.getTreeView();
        // The previous match is unchecked before the next one is checked.
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());

        TreeNode node = searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
        if (node == null) {
            finishSearch(searchParam, treeNodes, firstTimeCheck);
        } else {
            treeView.expand(searchParam.getRootId());
            treeView.expand(node.getId());
            treeView.checkNode(node);
            treeView.focusNode(node);
            //找到了，就从头数清单里消去一个
            if (treeNodes != null && !treeNodes.isEmpty()) {
                treeNodes.remove(0);
            }
        }
        pageCache.put("_searchNodes", SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 结束一次搜索，并给出提示和选中树根
     * 
     * @param searchParam
     * @param treeNodes 本方法不对treeNodes进行任何操作，既不删除也不扩展
     * @param noResult true=一次查询还没开始就没找到 false=已经查找到了最后一个结果
     * @return true表示treeNodes为空，本次搜索已经结束
     */
    private static boolean finishSearch(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean noResult) {
        if (!CollectionUtils.isEmpty(treeNodes)) {
            return false;
        }

        TreeView treeView = searchParam.getTreeView();

        //把上一次查询的内容清空
        searchParam.getPageCache().put("_searchNodes", "");
        searchParam.getPageCache().remove("_oldSearchText");

        if (noResult) {
            //empty node means not found
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            //提示相关信息
            searchParam.getFormView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "CheckoutViewEdit_3", "fi-fcc-formplugin", new Object[0]));
        } else {
            //提示相关信息
            searchParam.getFormView().showSuccessNotification(ResManager.loadKDString("已完成搜索。", "CheckoutViewEdit_4", "fi-fcc-formplugin", new Object[0]));
        }

        //焦点不在根节点时，重新选中根节点
        TreeNode rootNode = searchParam.getRootNodeSelf();
        if (!rootNode.getId().equals(treeView.getTreeState().getFocusNodeId())) {
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
            treeView.focusNode(rootNode);
        }

        return true;
    }

    /**
     * 从树中寻找下一个可以被找到的相关节点，必要时加载其上级节点。
     * 
     * @param searchParam
     * @param treeNodes 寻找的范围，找不到的节点会从中移除
     * @return 找到的节点，全部找不到时为null
     */
    private static TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return null;
        }

        //从上次保留的结果里，取第一个数据做操作，没查到就删了，直到找着了为止
        TreeNode node = treeNodes.get(0);
        String parentId = node.getParentid();

        TreeNode parentNode = searchParam.getNodeWithDirectChildren(parentId);
        //父节点已加载该节点时只需展开上级，否则按长编码加载上级节点
        if (isChildNode(parentNode, node)) {
            List<String> loopController = new ArrayList<>();
            expandParentNode(searchParam, parentId, loopController);
        } else {
            queryTreeNodeWithParent(searchParam, node);
        }

        node = searchParam.getNodeWithDirectChildren(node.getId());
        //当没找到node时，从待查找列表中清除掉相关的数据，通过递归再次调用来实现寻找下一个
        if (null == node) {//找不到了，去掉当前的节点，以及范围内下级相关的节点
            TreeNode removeNode = treeNodes.remove(0);//去掉这个
            // The "!" suffix limits the match to true descendants. Removing "01!02" also drops
            // "01!02!05", but not "01!020".
            String subNodeLongNumber = removeNode.getLongNumber() + "!";
            List<TreeNode> removeSubNodes = new ArrayList<>(treeNodes.size());
            for (TreeNode subNode : treeNodes) {
                //下级都不能确保被加载，也需要去掉
                if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
                    removeSubNodes.add(subNode);
                }
            }
            //把这些下级也去掉
            treeNodes.removeAll(removeSubNodes);
            return searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
        }
        return node;
    }

    /**
     * Looks the id up below rootNode. A null root or blank id gives null.
     */
    public static TreeNode getNode(TreeNode rootNode, Object nodeId) {
        if (rootNode != null && !StringUtils.isBlank(nodeId)) {
            return rootNode.getTreeNode(nodeId.toString(), 20);
        } else {
            return null;
        }
    }

    /**
     * 确认node是否parentNode的子节点
     */
    private static boolean isChildNode(TreeNode parentNode, TreeNode node) {
        if (parentNode == null || CollectionUtils.isEmpty(parentNode.getChildren())) {
            return false;
        }

        for (TreeNode child : parentNode.getChildren()) {
            if (node.getId().equals(child.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands nodeId and then its ancestors, marking each node as expanded. It stops at an unknown
     * node, at one already expanded, or at an id already in loopController, which guards against
     * parent cycles.
     */
    public static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, List<String> loopController) {
        if (searchParam != null && !StringUtils.isBlank(nodeId)) {
            if (loopController != null && !loopController.contains(nodeId)) {
                loopController.add(nodeId);
                TreeNode treeNode = searchParam.getNodeWithDirectChildren(nodeId);
                if (treeNode != null && !treeNode.isExpend()) {
                    searchParam.getTreeView().expand(nodeId);
                    treeNode.setExpend(true);
                    //递归展开上级节点
                    expandParentNode(searchParam, treeNode.getParentid(), loopController);
                }
            }
        }
    }

    /**
     * Loads the chain of ancestors the node needs, using the longnumber segments as org numbers in
     * this view. Rows come in longnumber order, top ancestor first. An ancestor's children are
     * requested when it is missing, has no loaded children, or is the node's direct parent. Each
     * ancestor is then expanded.
     */
    private static void queryTreeNodeWithParent(OrgTreeSearchParam searchParam, TreeNode node) {
        TreeView treeView = searchParam.getTreeView();
        String orgViewNumber = searchParam.getOrgViewNumber();

        QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
        List<String> longNumList = getParentNumbers(searchParam, node, viewFilter);
        if (longNumList.isEmpty()) {
            return;
        }
        String selectFields = "id,org,parent";
        QFilter numberFilter = new QFilter("org.number", "in", longNumList);
        QFilter[] filters = new QFilter[] {numberFilter, viewFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.queryTreeNodeWithParent", "bos_org_structure",
            selectFields, filters, "longnumber")) {
            for (Row row : ds) {
                String orgId = row.getString("org");
                TreeNode parentNode = searchParam.getNodeWithDirectChildren(orgId);
                //上级未加载、没有已加载的下级或是node的直接上级时，重新加载其下级
                if (parentNode == null || parentNode.getChildren() == null || parentNode.getChildren().isEmpty()
                    || node.getParentid().equals(orgId)) {
                    String parentId = row.getString("parent");
                    treeView.queryTreeNodeChildren(parentId, orgId);
                }
                treeView.expand(orgId);
            }
        }
    }

    /**
     * 获取父节点list
     *
     * @param node 当前节点
     * @param viewFilter 本树应用的视图的条件
     */
    private static List<String> getParentNumbers(OrgTreeSearchParam searchParam, TreeNode node, QFilter viewFilter) {
        List<String> longNumList = new ArrayList<>();
        String longNumber = node.getLongNumber();
        if (StringUtils.isBlank(longNumber)) {
            QFilter orgFilter = new QFilter("org", "=", Long.valueOf(node.getId()));
            QFilter[] filters = new QFilter[] {viewFilter, orgFilter};
            DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber", filters);
            if (structObj != null) {
                longNumber = structObj.getString("longnumber");
                //顺带存一个长编码
                node.setLongNumber(longNumber);
            }
        }
        if (StringUtils.isNotBlank(longNumber)) {
            String[] numbers = longNumber.split("!");
            //只记录出包含自己以外的上级节点，去掉根节点和自己
            String rootId = searchParam.getRootId();
            for (int i = rootId.equals(node.getParentid()) ? 0 : 1; i < numbers.length - 1; i++) {
                longNumList.add(numbers[i]);
            }
        }
        return longNumList;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = (TreeView)evt.getSource();
        Long viewid;
        if (treeView.getKey().equals(BIZUNITTREE)) {
            String defaultViewId = getPageCache().get("DefaultViewID");
            if (StringUtils.isBlank(defaultViewId)) {
                viewid = AccountingSysUtil.getDefaultViewSchemaInfoId();
                getPageCache().put("DefaultViewID", viewid.toString());
            } else {
                viewid = Long.parseLong(defaultViewId);
            }
        } else {
            viewid = getModel().getDataEntity().getLong("id");
        }
        treeView.addNodes(getDirectChildTreeNodes(viewid, Long.parseLong(evt.getNodeId().toString())));
    }

    @NotNull
    private static List<TreeNode> getDirectChildTreeNodes(Long viewid, Long currentNodeId) {
        Map<String, Map<String, String>> treeMap =
            AccountingSysUtil.getAllOrgByViewId(viewid, new QFilter("parent.id", "=", currentNodeId), false);
        List<TreeNode> nodes = treeMap.entrySet().stream().map(entry -> buildTreeNode(entry.getValue(), new HashSet<>()))
            .filter(Objects::nonNull).collect(Collectors.toList());
        FccOrgViewUtil.sortTreeNode(nodes);
        return nodes;
    }

    @Nullable
    private static TreeNode buildTreeNode(Map<String, String> org, Set<String> expandIds) {
        TreeNode childrenTree = new TreeNode();
        String orgid = org.get("id");
        if (Long.valueOf(0).equals(Long.valueOf(orgid)) || kd.bos.util.StringUtils.isEmpty(org.get("name"))) {
            return null;
        }
        childrenTree.setParentid(org.get("parentid"));
        childrenTree.setId(orgid);
        childrenTree.setText(org.get("name"));
        childrenTree.setIsOpened(expandIds.contains(orgid));
        childrenTree.setLongNumber(org.get("longnumber"));
        Map<String, String> childDataMap = new HashMap<>(3);
        String isleaf = org.get("isleaf");
        childDataMap.put("isleaf", isleaf);
        if ("0".equalsIgnoreCase(isleaf)) {
            childrenTree.setChildren(new ArrayList<>());
        }
        childDataMap.put("level", String.valueOf(childrenTree.getLongNumber().split("!").length));
        childrenTree.setData(childDataMap);
        return childrenTree;
    }

    /**
     * 获取节点
     *
     * @param nodeId 节点id
     * @param withAllChildren 是否加载所有下级
     */
    public static TreeNode getUnitNode(Long nodeId, boolean withAllChildren, IPageCache pageCache) {
        if (0L == nodeId) {
            return null;
        }
        String defaultTreeFilterStr = pageCache.get("DefaultTreeFilter");
        QFilter defaultTreeFilter = null;
        if (StringUtils.isNotEmpty(defaultTreeFilterStr)) {
            defaultTreeFilter = QFilter.fromSerializedString(defaultTreeFilterStr);
        }
        String viewid = pageCache.get("mainViewId");
        Map<Long, Map<String, String>> treeMap = FccOrgViewUtil.getAllOrgByViewId(Long.parseLong(viewid),
            new QFilter("org.id", "=", nodeId).and(defaultTreeFilter), false);
        Set<String> expandIds =
            (Set<String>)SerializationUtils.fromJsonString(pageCache.get("expandIds"), Set.class) ;
        TreeNode node = buildTreeNode(treeMap.get(nodeId), expandIds);

        Map<Long, Map<String, String>> subTreeMap = FccOrgViewUtil.getAllOrgByViewId(Long.parseLong(viewid),
            new QFilter("parent.id", "=", nodeId).and(defaultTreeFilter), false);
        // 只加载下级，则获取当前节点的下级列表直接添加进返回treemap
        if (!withAllChildren) {
            treeMap.putAll(subTreeMap);
        } else {
            // 加载全部下级，查询出来的非末级id不为空，循环执行下级加载
            while (subTreeMap != null && subTreeMap.size() > 0) {
                treeMap.putAll(subTreeMap);
                Set<Long> pids = subTreeMap.entrySet().stream()
                    .filter(entry -> entry.getValue().get("isleaf").equals("0")).map(entry -> entry.getKey())
                    .collect(Collectors.toSet());
                if (pids == null || pids.size() == 0) {
                    subTreeMap = null;
                    continue;
                }
                subTreeMap = FccOrgViewUtil.getAllOrgByViewId(Long.parseLong(viewid),
                    new QFilter("parent.id", "in", pids).and(defaultTreeFilter), false);
            }
        }
        // The loaded orgs are grouped by parent, and the subtree is assembled under nodeId with
        // the cached open state.
        Map<Long, List<Map<String, String>>> flatOrgTreeMap = getOrgTreeMap(treeMap);
        return FccOrgViewUtil.createChildNodes(flatOrgTreeMap, nodeId, node,
                expandIds
        );
    }

    @Override
    public void changeFoldingStatus(List<String> expandNodes, List<String> collapseNodes) {
        Set<String> expandIds =
            (Set<String>)SerializationUtils.fromJsonString(this.getPageCache().get("expandIds"), Set.class);
        if (expandIds == null) {
            expandIds = new HashSet<>();
        }
        expandIds.removeAll(collapseNodes);
        expandIds.addAll(expandNodes);
        this.getPageCache().put("expandIds", SerializationUtils.toJsonString(expandIds));
    }
}
