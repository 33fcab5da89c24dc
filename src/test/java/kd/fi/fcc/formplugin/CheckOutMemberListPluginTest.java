/*
 * Tests that the checkout member list shows only members of enabled leaf orgs of view 10 and
 * narrows its org filter to what the current user may see. seed() restores the sample data and
 * adds three members, and list() opens the list as a given user id. The id helpers compare the
 * listed rows and the org picker rows, and options() reads the org combo of the filter. The member
 * inserts must precede list(), because the rows are read when the list opens.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/** The checkout member list: enabled leaf orgs of view 10 only, org filter cut to permissions. */
class CheckOutMemberListPluginTest {
    @BeforeEach
    void seed() {
        // reset brings back the sample rows (member 7401 is one of them), so each test starts from
        // the same data whatever the previous one added.
        Store.reset();
        // members of North (not a leaf) and of East (disabled) are never listed
        Store.execute("INSERT INTO t_fcc_checkout_user (fid, forgid) VALUES (7402, 101), (7403, 105), (7404, 103)");
    }

    private static ListView list(long userId) {
        // The user id is set before the list opens, since the permission cut of the org filter is
        // made when the list opens.
        RequestContext.get().setCurrUserId(userId);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcc_checkout_user");
        return (ListView) FormView.open(parameter, null);
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).toList();
    }

    private static List<String> options(ListView list) {
        // The combo items of the org.id filter column are turned into strings of the form id=name,
        // such as 102=South.
        return ((CommonFilterColumn) list.getFilterColumns().get("org.id")).getComboItems().stream().map(Object::toString).toList();
    }

    @Test
    void aUserOfSomeOrgsGetsOnlyTheirLeafOrgsToFilterBy() {
        ListView list = list(2L);
        // User 2 sees 7401 and 7404 (org 103, West), while 7402 (org 101) and 7403 (org 105) are
        // left out.
        assertEquals(List.of(7401L, 7404L), ids(list.getRows()));
        // The list comes with an order of its own instead of the default one.
        assertFalse(list.getListModel().isDefaultOrder());
        assertEquals(List.of("102=South", "103=West"), options(list));
        list.filterF7("org.id", false);
        ListView picker = (ListView) list.getChildren().get(0);
        assertEquals(List.of(102L, 103L), ids(picker.getRows()));
        // Row 1 of the picker is West (103), so after the pick only member 7404 of org 103 is
        // left.
        picker.pick(1);
        assertEquals(List.of(7404L), ids(list.getRows()));
    }

    @Test
    void aUserOfAllOrgsKeepsTheOptionsAndPicksAnyEnabledLeafOfView10() {
        // North is a leaf of another view only
        Store.execute("INSERT INTO t_org_org_structure (fentryid, fid, fseq, fviewid, fisleaf) VALUES (9911, 101, 2, 9001, '1')");
        ListView list = list(1L);
        // User 1 keeps all six combo options, with no cut to permissions.
        assertEquals(6, options(list).size());
        list.filterF7("org.id", false);
        // 101 is not offered, because its new row marks it a leaf of view 9001 and not of view 10.
        assertEquals(List.of(102L, 103L, 104L), ids(((ListView) list.getChildren().get(0)).getRows()));
    }
}
