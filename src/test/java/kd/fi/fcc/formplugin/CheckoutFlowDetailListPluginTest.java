/*
 * Drives the flow detail list fcc_checkout_flow_detail through the shared list opener of
 * CheckoutPlanListPluginTest and checks which flow rows, org picker rows and plan picker rows it
 * shows for a plan, a flow status and the current user. The open helper passes a plan id, a flow
 * status and a source flag. The ids helper reads the row keys in display order, so the assertions
 * check both which rows appear and their order. The flowStatus helper reads a flow's status from
 * storage, so a confirm is checked where it was saved rather than on screen. Each test starts with
 * user 1 as current user, and one test switches to user 2 midway.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/** The flow detail list opened from a plan. */
class CheckoutFlowDetailListPluginTest {
    /**
     * Runs before each test because confirm writes flow statuses. User 1 is the default user, and
     * the rows shown depend on who the user is (user 2 below sees other flows).
     */
    @BeforeEach
    void seed() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    private static ListView open(long planId, String flowStatus) {
        // The list reads three custom params: planid, flowstatus, and a sourceFlag of
        // fcc_checkout_plan_field. The plan list's flowconfirm passes fcc_checkout_plan_btn
        // instead.
        return CheckoutPlanListPluginTest.open("fcc_checkout_flow_detail",
                Map.of("planid", planId, "flowstatus", flowStatus, "sourceFlag", "fcc_checkout_plan_field"));
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    private static String flowStatus(long flowId) {
        return QueryServiceHelper.queryOne("fcc_checkout_flow_detail", "flowstatus", new QFilter("id", "=", flowId).toArray())
                .getString("flowstatus");
    }

    @Test
    void theListShowsThePlansFlowsOfPermittedLeafOrgsAtOneFlowDate() {
        // East (105) is disabled; the day-end plan shows its latest flow date up to today
        assertEquals(List.of(8003L), ids(open(8001L, "1")));
        assertEquals(List.of(8005L), ids(open(8002L, "3")));
        assertEquals(List.of(12002L), ids(open(12001L, "1")));
        assertEquals(List.of(12005L), ids(open(12002L, "3")));
        // As user 2, plan 8001 at status 2 shows flow 8002 instead, and the org picker offers only
        // orgs 102 and 103.
        RequestContext.get().setCurrUserId(2L);
        ListView list = open(8001L, "2");
        assertEquals(List.of(8002L), ids(list));
        // Each filterF7 call opens a new child view, so the pickers are found at child indexes 0,
        // 1 and 2 in the order they were opened.
        list.filterF7("org.id", false);
        ListView orgs = (ListView) list.getChildren().get(0);
        assertEquals(List.of(102L, 103L), ids(orgs));
        assertEquals(true, orgs.getFormShowParameter().getCustomParam("isIncludeAllSub"));
        // The org filter offers the same orgs 102 and 103 whether the flag is false or true.
        list.filterF7("org.id", true);
        assertEquals(List.of(102L, 103L), ids((ListView) list.getChildren().get(1)));
        list.filterF7("plan.id", false);
        // The plan filter offers only plan 8001, the plan the list was opened with.
        assertEquals(List.of(8001L), ids((ListView) list.getChildren().get(2)));
        // picking an org narrows the list
        orgs.pick(0);
        // Picking org 102 (index 0) empties the list, so flow 8002 belongs to another org.
        assertEquals(List.of(), ids(list));
    }

    @Test
    void confirmRunsOnlyWhileThePlanIsNotReleased() {
        ListView list = open(8001L, "1");
        list.selectRows(0);
        list.invokeOperation("confirm");
        // Confirm moves flow 8003 from status 1 to 2. Because the list is filtered on status 1,
        // the flow then drops out of it.
        assertEquals("2", flowStatus(8003L));
        assertEquals(List.of(), ids(list));
        ListView released = open(8002L, "3");
        released.selectRows(0);
        // Plan 8002 is released, so canconfirm leaves flow 8005 at status 3 and shows the refusal
        // tip instead.
        released.invokeOperation("canconfirm");
        assertEquals("3", flowStatus(8005L));
        assertEquals(List.of("tip: 计划已发布，请刷新后重试。"), released.getNotifications());
    }

    @Test
    void openedWithoutAPlanTheListKeepsToTheDefaultViewsOrgsAndItsFiltersStillWork() {
        // With no custom params, the list spans several plans: 1, 8001 and 12001.
        ListView list = CheckoutPlanListPluginTest.open("fcc_checkout_flow_detail", Map.of());
        assertTrue(ids(list).containsAll(List.of(1L, 8001L, 12001L)));
        list.filterF7("org.id", true);
        ListView orgs = (ListView) list.getChildren().get(0);
        // With no plan given, the org picker offers the three orgs 102 to 104. Org 105 is not
        // among them.
        assertEquals(List.of(102L, 103L, 104L), ids(orgs));
        // Index 1 picks org 103, which narrows the list to the six flows of that org across plans.
        orgs.pick(1);
        assertEquals(List.of(2L, 8002L, 12002L, 12003L, 13002L, 14002L), ids(list));
        list.selectRows(0);
        list.invokeOperation("confirm");
        // Without a planid param, confirm finds no plan and only shows the tip.
        assertEquals(List.of("tip: 未查询到计划，请刷新后重试。"), list.getNotifications());
        // a plan filter emptied again leaves no rows
        list.filterF7("plan.id", false);
        ((ListView) list.getChildren().get(1)).pick();
        assertEquals(List.of(), ids(list));
    }
}
