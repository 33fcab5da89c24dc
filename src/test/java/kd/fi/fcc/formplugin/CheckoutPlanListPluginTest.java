/*
 * Tests the plan list fcc_checkout_plan. It covers the flow counters shown on each plan row, the
 * toolbar copy, release and unrelease actions with their confirmations and selection checks, and
 * the flowconfirm operation and count hyperlink that open a plan's flows. The row, select and
 * counts helpers find a plan in the list by id and format its four counters. The copy helper runs
 * the whole copy of plan 8001 into P803, from confirmation to save, and copiedTasks reads back the
 * flows and task entries created under P803. Each test opens a fresh list as user 1 on a reset
 * store.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/** The plan list: its counts, copy, release, unrelease and flow confirm. */
class CheckoutPlanListPluginTest {
    private ListView list;

    @BeforeEach
    void open() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
        list = open("fcc_checkout_plan", Map.of());
    }

    /**
     * Static and package-visible, so the flow detail and recount tests open their lists the same
     * way, by bill id and custom params.
     */
    static ListView open(String bill, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(bill);
        parameter.setCustomParams(params);
        return (ListView) FormView.open(parameter, null);
    }

    private DynamicObject row(long planId) {
        // orElseThrow fails the test when the plan is not listed.
        return list.getRows().stream().filter(r -> r.getPkValue().equals(planId)).findFirst().orElseThrow();
    }

    private static String counts(DynamicObject plan) {
        // Formats the counters as unconfirmed/confirmed/released/orgs, for example "1/1/1/3".
        return plan.get("unconfirmednum") + "/" + plan.get("confirmnum") + "/" + plan.get("releasenum") + "/" + plan.get("orgnum");
    }

    private void select(long planId) {
        list.selectRows(list.getRows().indexOf(row(planId)));
    }

    @Test
    void eachPlanCountsTheFlowsOfEnabledLeafOrgsAtItsFlowDate() {
        // plan 1 has its own structure (3 leaves); 8001 the default view, where East is disabled;
        // 8002 is a day-end plan counted at its latest flow date
        assertEquals("1/0/2/3", counts(row(1L)));
        // Plan 8001 has one flow in each state and three orgs. The count shows 3 because East is
        // not among the enabled leaf orgs.
        assertEquals("1/1/1/3", counts(row(8001L)));
        assertEquals("0/0/1/1", counts(row(8002L)));
    }

    /**
     * The answer to the copy question decides whether executors are taken again from the planned
     * executors (Yes) or kept (No). The copy form is child 0 and gets number P803 and month
     * 2027-01-01 before save.
     */
    private FormView copy(MessageBoxResult answer) {
        select(8001L);
        list.itemClick("toolbarap", "tblcopy");
        list.confirm(answer);
        FormView form = list.getChildren().get(0);
        form.setValue("number", "P803", -1);
        form.setValue("month", java.sql.Date.valueOf("2027-01-01"), -1);
        form.invokeOperation("save");
        return form;
    }

    private List<DynamicObject> copiedTasks() {
        // Sorted by org so that the executor assertions below can rely on a fixed row order.
        return QueryServiceHelper.query("fcc_checkout_flow_detail", "org,flowdate,flowstatus,taskentry.taskstatus,taskentry.endtime,taskentry.executor",
                new QFilter[]{new QFilter("plan.number", "=", "P803")}, "org");
    }

    @Test
    void copyAsksThenTheCopiedFormHandsItsPlanToTheCopyJob() {
        FormView form = copy(MessageBoxResult.Yes);
        // On the copy form, the method field is disabled.
        assertEquals(Map.of("enable", false), form.getClientUpdates().get("method"));
        assertTrue(form.isClosed());
        // After the form closes, the page cache entry modeldata holds the copied plan, including
        // its number P803.
        assertTrue(list.getPageCache().get("modeldata").contains("P803"));
        // the job saved the plan and copied the flows of South, West and North-1 but not of East
        assertTrue(list.getRows().stream().anyMatch(plan -> "P803".equals(plan.getString("number"))));
        assertEquals("message: 计划复制完成 East已不是组织视图中启用的末级组织，未复制其结账流程。", list.getNotifications().get(0));
        List<DynamicObject> tasks = copiedTasks();
        // Six task entry rows across the copied flows.
        assertEquals(6, tasks.size());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject task : tasks) {
            // Every copied flow takes the new month as its flow date, is reset to status 1, and
            // has task status a.
            assertEquals("2027-01-01", day.format(task.getDate("flowdate")));
            assertEquals("1", task.get("flowstatus"));
            assertEquals("a", task.get("taskentry.taskstatus"));
        }
        // The first row's end time is 2027-01-03.
        assertEquals("2027-01-03", day.format(tasks.get(0).getDate("taskentry.endtime")));
        // Yes: the executor is taken again from the planned executors (West's task has user 3)
        assertEquals(Arrays.asList(null, null, null, null, 3L, null), tasks.stream().map(t -> t.get("taskentry.executor")).toList());
    }

    @Test
    void copyAnsweredNoKeepsTheExecutors() {
        copy(MessageBoxResult.No);
        // With No, the executors of the source tasks stay in the copy.
        assertEquals(Arrays.asList(2L, 2L, 3L, 3L, null, null), copiedTasks().stream().map(t -> t.get("taskentry.executor")).toList());
    }

    @Test
    void actionsNeedTheirSelection() {
        // Copy and release with nothing selected each give the select tip. With two rows selected,
        // unrelease and copy each refuse a batch. No child form opens.
        list.itemClick("toolbarap", "tblcopy");
        list.itemClick("toolbarap", "release");
        list.selectRows(0, 1);
        list.itemClick("toolbarap", "unrelease");
        list.itemClick("toolbarap", "tblcopy");
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 请选择要执行的数据。", "tip: 不支持批量取消发布，请选择一行数据。",
                "tip: 不支持批量复制，请重新选择数据。"), list.getNotifications());
        assertTrue(list.getChildren().isEmpty());
    }

    private String planStatus(long planId) {
        return QueryServiceHelper.queryOne("fcc_checkout_plan", "planstatus", new QFilter("id", "=", planId).toArray())
                .getString("planstatus");
    }

    @Test
    void releaseRunsOnlyWhenConfirmed() {
        select(8001L);
        list.itemClick("toolbarap", "release");
        // The confirmation names plan December close and the one org that can be released.
        // Answering No keeps status A, and OK moves the plan to B.
        assertTrue(list.screen().contains("confirm: 确定发布吗？ December close：1个核算组织可发布。"));
        list.confirm(MessageBoxResult.No);
        assertEquals("A", planStatus(8001L));
        select(8001L);
        list.itemClick("toolbarap", "release");
        list.confirm(MessageBoxResult.OK);
        assertEquals("B", planStatus(8001L));
    }

    @Test
    void unreleaseOfAMonthEndPlanRunsWithTheFlowsPickedInTheSelectForm() {
        // Plan 8001 is released by SQL first. A month-end unrelease opens a picker with the plan
        // id, and the plan stays at B until a flow is picked and btnok is clicked.
        Store.execute("UPDATE t_fcc_checkout_plan SET fplanstatus = 'B' WHERE fid = 8001");
        select(8001L);
        list.itemClick("toolbarap", "unrelease");
        assertEquals("B", planStatus(8001L));
        FormView picker = list.getChildren().get(0);
        assertEquals(8001L, (Long) picker.getFormShowParameter().getCustomParam("plan"));
        picker.selectRows("entryentity", 0);
        picker.click("btnok");
        assertEquals("A", planStatus(8001L));
        // a day-end plan is unreleased at once
        select(8002L);
        list.itemClick("toolbarap", "unrelease");
        assertEquals("A", planStatus(8002L));
        // The day-end plan opens no picker, so the child count stays at the one picker opened
        // earlier.
        assertEquals(1, list.getChildren().size());
    }

    @Test
    void flowConfirmAndTheCountLinksOpenThePlansFlows() {
        select(8001L);
        // flowconfirm opens the plan's flows with the fcc_checkout_plan_btn flag, listing flows
        // 8002 and 8003. The confirmnum hyperlink opens only the confirmed flow 8002.
        list.invokeOperation("flowconfirm");
        ListView flows = (ListView) list.getChildren().get(0);
        assertEquals("fcc_checkout_plan_btn", flows.getFormShowParameter().getCustomParam("sourceFlag"));
        assertEquals(List.of(8002L, 8003L), flows.getRows().stream().map(DynamicObject::getPkValue).toList());
        list.hyperLinkClick("confirmnum", list.getRows().indexOf(row(8001L)));
        flows = (ListView) list.getChildren().get(1);
        assertEquals(List.of(8002L), flows.getRows().stream().map(DynamicObject::getPkValue).toList());
    }
}
