/*
 * Holds the inputs for searching an organisation tree and resolves its nodes from the form's page
 * cache. rootNodeCacheKey picks the tree: "unittreenode" means the base unit tree, and anything
 * else means the checkout view tree. That choice decides which cache keys the root and node
 * lookups read. The constructor loads the view scheme number once. The full view tree is parsed
 * lazily from the "viewtreenode" cache entry and kept in a field, so later lookups reuse it.
 */
package kd.fi.fcc.formplugin.view.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.formplugin.view.CheckoutViewEdit;

public class OrgTreeSearchParam {
	public static final String CACHE_KEY_RESULT_TOTAL = "_resultTotalCacheKey";
	public static final String CACHE_KEY_OLD_VIEW_SCHEMA = "_oldSearchViewSchema";
	public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";
	public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";

	private String searchText;
	private IFormView formView;
	private TreeView treeView;
	private String rootNodeCacheKey;
	private String orgViewNumber;
	private QFilter orgFilter;
	private IPageCache pageCache;
	/**
	 * Null until getViewRootFull first parses the view tree; after that it holds the parsed tree
	 * for every later lookup.
	 */
	private TreeNode viewRootNodeFull;

	public OrgTreeSearchParam(String searchText, IFormView formView, TreeView treeView, String rootNodeCacheKey,
			long orgViewSchemaId, QFilter orgFilter) {
		this.searchText = searchText;
		this.formView = formView;
		this.treeView = treeView;
		this.rootNodeCacheKey = rootNodeCacheKey;
		this.pageCache = formView.getPageCache();
		this.orgFilter = orgFilter;
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgViewSchemaId),
				"bos_org_viewschema", "number");
		// A null result means no scheme was found for the id, and the fixed number is used in its
		// place.
		if (viewObj == null) {// 未找到视图方案时使用默认编码
			this.orgViewNumber = "15";
		} else {
			this.orgViewNumber = viewObj.getString("number");
		}
	}

	public String getRootId() {
		// The same rootNodeCacheKey test as getRootNodeSelf, so the root id and the root node
		// always come from the same tree's cache entries.
		if ("unittreenode".equalsIgnoreCase(rootNodeCacheKey)) {
			return getPageCache().get("DefaultRootId");
		}
		return getPageCache().get("ViewRootId");
	}

	public String getSearchText() {
		return searchText;
	}

	public IFormView getFormView() {
		return formView;
	}

	public TreeView getTreeView() {
		return treeView;
	}

	public TreeNode getRootNodeSelf() {
		if ("unittreenode".equalsIgnoreCase(rootNodeCacheKey)) {
			// The node is parsed anew from JSON on every call, so changes to the returned node are
			// not written back to the cache.
			return SerializationUtils.fromJsonString(getPageCache().get("DefaultRoot"), TreeNode.class);
		}
		return SerializationUtils.fromJsonString(getPageCache().get("ViewRoot"), TreeNode.class);
	}

	public TreeNode getNodeWithDirectChildren(String nodeid) {
		// An empty id or "0" returns null before Long.valueOf runs, which would otherwise throw on
		// an empty string.
		if (StringUtils.isEmpty(nodeid) || "0".equalsIgnoreCase(nodeid)) {
			return null;
		}
		if ("unittreenode".equalsIgnoreCase(rootNodeCacheKey)) {// 基础组织
			return CheckoutViewEdit.getUnitNode(Long.valueOf(nodeid), false, getPageCache());
		} else {// 结账组织视图
			TreeNode viewRoot = getViewRootFull();
			if (viewRoot == null || StringUtils.isBlank(nodeid)) {
				return null;
			}
			// Looks up the node inside the cached full view tree instead of building it from
			// organisation data.
			return viewRoot.getTreeNode(nodeid, 20);
		}
	}

	private TreeNode getViewRootFull() {
		// Returns the already parsed tree, so the wait below happens at most until one parse
		// succeeds.
		if (viewRootNodeFull != null) {
			return viewRootNodeFull;
		}
		if(StringUtils.isBlank("viewtreenode")) {
			return null;
		}
		// 结账视图尚未写入页面缓存时，阻塞等待
		String rootNodeCache = getPageCache().get("viewtreenode");
		int i = 0;
		String pageId = getFormView().getPageId();
		// Polls at most 300 times at 200 ms each, so the wait lasts about 300 × 200 ms = 60 s
		// before giving up.
		while (rootNodeCache == null && i < 300) {
			try {
				Thread.sleep(200);
				i++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Each retry reads the entry through a PageCache built from the form's page id.
			rootNodeCache = new PageCache(pageId).get("viewtreenode");
		}

		// On a timeout the field stays null, so the next call waits again.
		if (StringUtils.isNotBlank(rootNodeCache)) {
			viewRootNodeFull = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
			return viewRootNodeFull;
		}
		return null;
	}

	public String getOrgViewNumber() {
		return orgViewNumber;
	}

	public QFilter getOrgFilter() {
		return orgFilter;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

}
