/*
 * Tests the execution user form fcc_checkout_execu_user: pickers that leave out what is already
 * used, the rule that one main duty user stays ticked, and batch selection of users for several
 * accounting orgs. open() makes user 1 current and edits the first row of the list, the stored
 * record 7601, into view. picked() opens an F7 and lists the ids offered, and users() reads the
 * users under one org row. Tests that reassign view make picked() read the pickers of the new
 * form.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/** The execution user form fcc_checkout_execu_user: narrowed pickers, the main-duty rule, batch select. */
class CheckoutExecutionUserFormPluginTest {
    private FormView view;

    @BeforeEach
    void open() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcc_checkout_execu_user");
        ListView list = (ListView) FormView.open(parameter, null);
        // The first list row is record 7601, which the batch test loads again after saving.
        view = list.edit(0);
    }

    private List<Object> picked(String field, int row) {
        view.f7(field, row);
        List<FormView> children = view.getChildren();
        // The picker is the newest child of the form.
        return ((ListView) children.get(children.size() - 1)).getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    private List<Object> users(int orgRow) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("account_org_entity").get(orgRow)
                .getDynamicObjectCollection("execu_user_entity");
        // Each user row holds a user object whose primary key is listed.
        return rows.stream().map(r -> r.getDynamicObject("user").getPkValue()).toList();
    }

    @Test
    void thePickersLeaveOutWhatIsAlreadyUsed() {
        // Editing 7601 offers groups 7501 and 7502; 7501 is the group this record holds.
        assertEquals(List.of(7501L, 7502L), picked("checkoutexecugroup", -1));
        FormView other = FormView.open("fcc_checkout_execu_user");
        view = other;
        // A new form is offered only 7502, as 7501 is held by 7601.
        assertEquals(List.of(7502L), picked("checkoutexecugroup", -1));
        other.getModel().createNewEntryRow("account_org_entity");
        other.setValue("accountorg", 102L, 0);
        other.getModel().createNewEntryRow("account_org_entity");
        // Org 102 is on row 0, so org row 1 is not offered it.
        assertTrue(!picked("accountorg", 1).contains(102L));
        other.getModel().createNewEntryRow("execu_user_entity");
        other.setValue("user", 2L, 0);
        other.getModel().createNewEntryRow("execu_user_entity");
        // User 2 is on user row 0, so row 1 is offered 1, 3 and 7001.
        assertEquals(List.of(1L, 3L, 7001L), picked("user", 1));
    }

    @Test
    void oneMainDutyUserStaysTicked() {
        view.setValue("mainduty", false, 0);
        // Unticking the only main duty user is undone and a tip shown.
        assertEquals(true, view.getModel().getValue("mainduty", 0));
        assertEquals(List.of("tip: 必须有主责人，请选择。"), view.getNotifications());
        view.getModel().createNewEntryRow("execu_user_entity");
        view.setValue("user", 3L, 1);
        view.setValue("mainduty", true, 1);
        // Ticking row 1 unticks row 0, so one main duty user remains.
        assertEquals(false, view.getModel().getValue("mainduty", 0));
        view.setValue("mainduty", false, 0);
        // Unticking row 0, already unticked, gives no new tip.
        assertEquals(1, view.getNotifications().size());
    }

    @Test
    void batchSelectAddsThePickedUsersToEverySelectedOrgOnce() {
        view.getModel().createNewEntryRow("account_org_entity");
        view.setValue("accountorg", 103L, 1);
        view.selectRows("account_org_entity");
        view.invokeOperation("batchselectuser");
        // With no org row selected the batch pick is refused.
        assertEquals(List.of("tip: 请先选择核算组织。"), view.getNotifications());
        view.selectRows("account_org_entity", 0, 1);
        // With two orgs selected the single new button is disabled and batch select enabled.
        assertEquals(false, view.getClientUpdates().get("tb_subnew").get("enable"));
        assertEquals(true, view.getClientUpdates().get("batchselectuser").get("enable"));
        view.invokeOperation("batchselectuser");
        ListView users = (ListView) view.getChildren().get(0);
        assertEquals("bos_usertreelistf7", users.getFormShowParameter().getFormId());
        users.pick(1, 2);
        assertEquals(List.of(2L, 3L), users(0));
        // Users 2 and 3 go to both orgs; org row 0 already had a user row, yet each user is listed
        // once.
        assertEquals(List.of(2L, 3L), users(1));
        view.invokeOperation("save");
        // After saving, the first org of 7601 holds those two users.
        assertEquals(2, Store.loadById("fcc_checkout_execu_user", 7601L).getDynamicObjectCollection("account_org_entity")
                .get(0).getDynamicObjectCollection("execu_user_entity").size());
    }
}
