/*
 * Opens the checkout view list as user 1 and edits its first row, then works the form through two
 * tree controls. The left tree, bizunittree, loads children lazily; the right tree, bizviewtree,
 * is the view being edited, and the page cache also keeps it as JSON under viewtreenode. Tests
 * check the rendered nodes against that cached tree, along with cache keys such as expandIds and
 * deletenode. The save test follows saveclose back into the list's page cache and the
 * bos_org_structure rows the list's job stores.
 */
package kd.fi.fcc.formplugin.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/**
 * The checkout view form fcc_checkout_view, opened from its list on the sample view V01 (Group with
 * South, and West under South); the default view is Group with North (North-1 under it), South
 * and West. The list turns a refresh after a "saveclose" return into the job that saves the view.
 */
class CheckoutViewTest {
    /**
     * Kept because a saveclose return lands in the list's page cache and triggers the list's job.
     */
    private ListView list;
    private FormView view;

    @BeforeEach
    void open() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcc_checkout_view");
        list = (ListView) FormView.open(parameter, null);
        // The form under test is opened as a child of the list, so closing it returns control to
        // the list.
        view = list.edit(0);
    }

    private TreeView tree(String key) {
        return view.getControl(key);
    }

    private Object shown(String key) {
        // The stub renders nodes as "Name#id[children]". An empty "[]" marks a node whose children
        // are not loaded yet; a leaf has no brackets.
        return tree(key).getState().get("nodes");
    }

    /** The edited right tree that the page cache holds, as a tree control shows it. */
    private Object edited() {
        // A throwaway tree built from the cached JSON, so that the cache renders in the same
        // format as shown() and the two can be compared.
        TreeView tree = new TreeView();
        tree.addNode(SerializationUtils.fromJsonString(view.getPageCache().get("viewtreenode"), TreeNode.class));
        return tree.getState().get("nodes");
    }

    private String lastNotification() {
        List<String> notifications = view.getNotifications();
        // Earlier notifications stay in the list, so each step reads only the newest one.
        return notifications.get(notifications.size() - 1);
    }

    @Test
    void theLeftTreeShowsTheDefaultViewAndLoadsChildrenWhenOpened() {
        // At opening, North's children are not loaded yet, and the cached edit already equals the
        // right tree.
        assertEquals("[Group#100[North#101[], South#102, West#103]]", shown("bizunittree"));
        assertEquals("[Group#100[South#102[West#103]]]", shown("bizviewtree"));
        assertEquals("[Group#100[South#102[West#103]]]", edited());
        tree("bizunittree").nodeExpand("101");
        assertEquals("[Group#100[North#101[North-1#104], South#102, West#103]]", shown("bizunittree"));
        // The expanded id is recorded in the page cache.
        assertTrue(view.getPageCache().get("expandIds").contains("101"));
    }

    @Test
    void addCopiesTheCheckedLeftOrgsUnderTheOneCheckedRightNode() {
        // North must be expanded first, otherwise North-1 (104) is not in the left tree to be
        // checked.
        tree("bizunittree").nodeExpand("101");
        tree("bizunittree").nodeCheck("104", true);
        tree("bizviewtree").nodeCheck("103", true);
        view.click("btn_addnode");
        assertEquals("[Group#100[South#102[West#103[North-1#104]]]]", edited());
        assertEquals(edited(), shown("bizviewtree"));
        // After an add, the left tree's checks are cleared.
        assertTrue(tree("bizunittree").getTreeState().getCheckedNodes().isEmpty());
    }

    @Test
    void addNeedsOneCheckedRightNodeAndALeftOrg() {
        view.click("btn_addnode");
        // With no right node checked, the tip asks for one parent from the right tree and gives
        // the count currently checked, here 0.
        assertEquals("tip: 请从右树选择一个组织作为上级，当前已选数量：0。", lastNotification());
        tree("bizviewtree").nodeCheck("103", true);
        view.click("btn_addnode");
        // With one right node but no left org, the tip asks for an org to add.
        assertEquals("tip: 请选择要添加的组织。", lastNotification());
        tree("bizviewtree").nodeCheck("102", true);
        view.click("btn_addnode");
        // With two right nodes checked, the count rule fails again and reports 2.
        assertEquals("tip: 请从右树选择一个组织作为上级，当前已选数量：2。", lastNotification());
        // None of the three refused adds changed the tree.
        assertEquals("[Group#100[South#102[West#103]]]", edited());
    }

    @Test
    void dragHangsTheSubtreeUnderTheTargetAndMovesOrgsAlreadyInTheView() {
        // North-1 is not in the view; dropping it on West hangs it under West.
        tree("bizviewtree").nodeDrag("104", "103");
        assertEquals("[Group#100[South#102[West#103[North-1#104]]]]", edited());
        // North brings North-1 along, which leaves West
        tree("bizviewtree").nodeDrag("101", "102");
        assertEquals("[Group#100[South#102[West#103, North#101[North-1#104]]]]", edited());
        assertEquals(edited(), shown("bizviewtree"));
        // a drop on the left tree changes nothing
        tree("bizunittree").nodeDrag("103", "100");
        assertEquals("[Group#100[South#102[West#103, North#101[North-1#104]]]]", edited());
    }

    @Test
    void draggingAnOnlyChildOntoItsChildSwapsThem() {
        // South is Group's only child and West is South's only child; dropping South on West puts
        // West in South's place with South under it.
        tree("bizviewtree").nodeDrag("102", "103");
        assertEquals("[Group#100[West#103[South#102]]]", edited());
    }

    @Test
    void deleteRemovesTheCheckedSubtreeAndTheRootOnlyLosesItsChildren() {
        tree("bizviewtree").nodeCheck("103", true);
        view.click("btn_deletenode");
        // Checking West removes West and its subtree.
        assertEquals("[Group#100[South#102]]", edited());
        assertEquals(edited(), shown("bizviewtree"));
        tree("bizviewtree").nodeCheck("100", true);
        view.click("btn_deletenode");
        // When the root is checked, the root stays and only its children go.
        assertEquals("[Group#100]", edited());
        // the ids of both deletions are kept for the save
        List<String> deleted = SerializationUtils.fromJsonStringToList(view.getPageCache().get("deletenode"), String.class);
        // deletenode gathers 103 from the first deletion and 102 from the second; they are sorted
        // because the stored order is not fixed.
        assertEquals(List.of("102", "103"), deleted.stream().sorted().toList());
    }

    @Test
    void searchStepsThroughTheMatchesOnePerSearch() {
        Search viewSearch = view.getControl("viewsearchap");
        TreeView viewTree = tree("bizviewtree");
        // "o" matches Group and South in the right tree, not West. The first search checks 100,
        // the second moves to 102, and the third, with no match left, reports completion (已完成搜索),
        // refocuses the root and clears the checks.
        viewSearch.search("o");
        assertEquals(List.of("100"), viewTree.getTreeState().getCheckedNodeIds());
        viewSearch.search("o");
        assertEquals(List.of("102"), viewTree.getTreeState().getCheckedNodeIds());
        assertEquals("102", viewTree.getTreeState().getFocusNodeId());
        viewSearch.search("o");
        assertEquals("success: 已完成搜索。", lastNotification());
        assertEquals("100", viewTree.getTreeState().getFocusNodeId());
        assertTrue(viewTree.getTreeState().getCheckedNodes().isEmpty());

        // a match of the lazily loaded left tree is loaded with its parents
        ((Search) view.getControl("orgsearchap")).search("North-1");
        assertEquals("104", tree("bizunittree").getTreeState().getFocusNodeId());
        assertEquals("[Group#100[North#101[North-1#104], South#102, West#103]]", shown("bizunittree"));

        viewSearch.search("nothing");
        // A search with no match gives the tip that no data fits (搜索不到符合条件的数据).
        assertEquals("tip: 搜索不到符合条件的数据。", lastNotification());
    }

    @Test
    void filteringTheOrgsRebuildsTheLeftTreeUnderTheDefaultRoot() {
        // Each change of a filter field rebuilds the left tree from the default root, this time
        // with North's children loaded. With pattern type "2" and property 1, no org under the
        // root is left.
        view.setValue("orgproperty", 2L, -1);
        assertEquals("[Group#100[North#101[North-1#104], South#102, West#103]]", shown("bizunittree"));
        view.setValue("patterntype", "2", -1);
        view.setValue("orgproperty", 1L, -1);
        assertEquals("[Group#100]", shown("bizunittree"));
    }

    @Test
    void checkingWithChildrenChecksTheWholeSubtree() {
        // ischeckunitchild drives the left tree and ischeckorgchild the right; with it on,
        // checking or unchecking a node does the same to its whole subtree.
        view.setValue("ischeckunitchild", true, -1);
        tree("bizunittree").nodeCheck("101", true);
        assertEquals(List.of("101", "104"), tree("bizunittree").getTreeState().getCheckedNodeIds());
        tree("bizunittree").nodeCheck("101", false);
        assertTrue(tree("bizunittree").getTreeState().getCheckedNodes().isEmpty());
        view.setValue("ischeckorgchild", true, -1);
        tree("bizviewtree").nodeCheck("102", true);
        assertEquals(List.of("102", "103"), tree("bizviewtree").getTreeState().getCheckedNodeIds());
    }

    @Test
    void saveCloseFlattensTheTreeForTheListWhoseJobStoresIt() {
        // Deletes West, then moves North (with North-1) under South before saving.
        tree("bizviewtree").nodeCheck("103", true);
        view.click("btn_deletenode");
        tree("bizviewtree").nodeDrag("101", "102");
        view.itemClick("tbmain", "saveclose");

        assertTrue(view.isClosed());
        assertEquals("[\"100\",\"\"]", list.getPageCache().get("rootnode"));
        // savenode maps each non-root org to its parent: 102→100, 101→102, 104→101. West is absent
        // because it was deleted.
        assertEquals("{\"102\":\"100\",\"101\":\"102\",\"104\":\"101\"}", list.getPageCache().get("savenode"));
        Map<Long, String> structure = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent,longnumber,level,isleaf",
                new QFilter[]{new QFilter("view", "=", 9001L)})) {
            structure.put(row.getLong("org"), row.getLong("parent") + " " + row.getString("longnumber") + " "
                    + row.getInt("level") + (row.getBoolean("isleaf") ? " leaf" : ""));
        }
        // Rows of the stored view 9001: the root has parent 0 and level 1, and each level is one
        // more than its parent's. Each longnumber adds the org's number to its parent's with "!",
        // e.g. 01!0102!0101 for North. Only North-1, which has no children, is a leaf.
        assertEquals("{100=0 01 1, 101=102 01!0102!0101 3, 102=100 01!0102 2, 104=101 01!0102!0101!010101 4 leaf}",
                structure.toString());
    }
}
