/*
 * Drives the fcc_checkout_user form through stub views backed by a store that is reset before
 * every test. The tests check three things: the business system picker hides systems already
 * chosen and the member picker is single-select; new data takes the user's main org, with a tip
 * when the user has none and no default when the org has child orgs; and an imported row is
 * refused by the org uniqueness check.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/** The checkout member form fcc_checkout_user: its pickers, default org and import check. */
class CheckOutMemberFormPluginTest {
    private FormView view;

    /**
     * Each test starts from a reset store, with user 1 opening a new member form.
     */
    @BeforeEach
    void open() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
        view = FormView.open("fcc_checkout_user");
    }

    @Test
    void theBusinessSystemPickerLeavesOutChosenSystemsAndTheMemberPickerTakesOne() {
        view.getModel().createNewEntryRow("fcc_checkout_members");
        view.setValue("businesssystem", 6001L, 0);
        view.getModel().createNewEntryRow("fcc_checkout_members");
        // Row 0 already holds system 6001, so row 1's picker must list only the other systems.
        view.f7("businesssystem", 1);
        ListView systems = (ListView) view.getChildren().get(0);
        // The picker is the first child view opened by the form.
        assertEquals(List.of(6002L, 7002L, 7003L), systems.getRows().stream().map(DynamicObject::getPkValue).toList());
        view.f7("member", 1);
        // The member picker, opened second, must let only one member be chosen.
        assertFalse(((ListShowParameter) view.getChildren().get(1).getFormShowParameter()).isMultiSelect());
    }

    @Test
    void newDataTakesTheUsersMainOrgUnlessItHasChildOrgsOrTheUserHasNone() {
        // User 1 has no org, so opening the form shows the tip and leaves org_id at 0.
        assertEquals(List.of("tip: 当前用户未分配组织。"), view.getNotifications());
        assertEquals(0L, view.getModel().getValue("org_id"));
        RequestContext.get().setCurrUserId(2L);
        // User 2's main org, 102, becomes the default.
        assertEquals(102L, FormView.open("fcc_checkout_user").getModel().getValue("org_id"));
        // Group has child orgs, so no default is given
        RequestContext.get().setCurrUserId(7001L);
        FormView group = FormView.open("fcc_checkout_user");
        assertTrue(group.getNotifications().isEmpty());
        assertEquals(0L, group.getModel().getValue("org_id"));
    }

    @Test
    void anImportedRowOfAnOrgWithMembersIsRefused() {
        // Two rows are imported, for orgs 102 and 103. The second notification must be the refusal
        // message for the org named South.
        view.importRow(Map.of("org", Map.of("id", 102L)), "new");
        view.importRow(Map.of("org", Map.of("id", 103L)), "new");
        assertEquals("import refused: “核算组织” 值 “South” 已存在，请输入其他值。", view.getNotifications().get(1));
        // The form's entity holds two records after both imports.
        assertEquals(2, QueryServiceHelper.query("fcc_checkout_user", "id", new QFilter[0]).size());
    }
}
