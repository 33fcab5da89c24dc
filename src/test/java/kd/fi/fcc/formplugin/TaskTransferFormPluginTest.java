/*
 * Tests the task transfer bill fcc_task_transfer against sample data that is restored before each
 * test. Batch add checks for a plan first and then a transferor, and replaces the transfer rows
 * with the transferor's open flow entries. A day-end plan narrows those entries to the bill's
 * creation day. After rows exist, changing the plan or the transferor asks for confirmation: a
 * cancel restores only the field that changed, and OK clears the rows. Custom parameters given at
 * open preset the fields without asking.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

class TaskTransferFormPluginTest {
    private FormView view;

    @BeforeEach
    void open() {
        // Resetting before opening makes the form load the seeded rows, not rows that an earlier
        // test changed.
        Store.reset();
        view = FormView.open("fcc_task_transfer");
    }

    /**
     * Gives the flowentryid of each row in row order, so the asserts compare order too. It is
     * static so the picker test can import it and read a child form's entry.
     */
    static List<Long> flowEntryIds(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getLong("flowentryid")).toList();
    }

    /**
     * Takes the newest notification, so each assert checks the tip raised by the call just before
     * it.
     */
    private String lastNotification() {
        List<String> notifications = view.getNotifications();
        return notifications.get(notifications.size() - 1);
    }

    @Test
    void batchaddReplacesTheRowsWithTheTransferorsOpenTasks() {
        // The plan tip comes before the transferor tip, so the plan is checked first.
        view.invokeOperation("batchadd");
        assertEquals("tip: 请填写结账计划。", lastNotification());
        view.setValue("plan", 12001L, -1);
        view.invokeOperation("batchadd");
        assertEquals("tip: 请填写任务转出人。", lastNotification());

        // done, task set, someone else's and unreleased-flow tasks stay out; a planned executor counts
        view.setValue("transferor", 2L, -1);
        view.invokeOperation("batchadd");
        // A second batch add still leaves three rows, so the rows are replaced, not appended.
        view.invokeOperation("batchadd");
        assertEquals(List.of(12011L, 12013L, 12031L), flowEntryIds(view, "transferentity"));
        // Row 1 is entry 12013: its executor is user 3, but user 2 is among its planned executors,
        // which is enough to include it.
        DynamicObject planned = view.getModel().getEntryRowEntity("transferentity", 1);
        assertEquals(3L, planned.getLong("executor_id"));
        assertEquals(2L, planned.getDynamicObjectCollection("planexecutiontor").get(0).getLong("fbasedataid_id"));
        assertEquals(12001L, planned.getLong("flowid"));
    }

    @Test
    void batchaddWithNothingToTransferClearsTheRowsAndSaysSo() {
        view.setValue("plan", 12001L, -1);
        view.setValue("transferor", 1L, -1);
        // A blank row added beforehand shows that an empty result still clears the existing rows.
        view.getModel().createNewEntryRow("transferentity");
        view.invokeOperation("batchadd");
        assertEquals(0, view.getModel().getEntryRowCount("transferentity"));
        assertEquals("tip: 任务转交人没有可转交的任务，请检查。", lastNotification());
    }

    @Test
    void aDayEndPlanTakesOnlyTheFlowsOfTheBillsCreationDay() throws Exception {
        view.setValue("plan", 12002L, -1);
        view.setValue("transferor", 2L, -1);
        // Only the date part matters here: with creation on 2026-12-02 the day-end plan 12002
        // yields entry 12051 alone.
        view.setValue("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-02 10:30"), -1);
        view.invokeOperation("batchadd");
        assertEquals(List.of(12051L), flowEntryIds(view, "transferentity"));
    }

    @Test
    void changingPlanOrTransferorAsksAndACancelPutsTheOldValueBack() {
        // The plan F7 opens its list as the form's first child.
        view.f7("plan", -1);
        ListView plans = (ListView) view.getChildren().get(0);
        List<Object> planIds = plans.getRows().stream().map(DynamicObject::getPkValue).toList();
        assertTrue(planIds.containsAll(List.of(12001L, 12002L)));
        // Each offered plan has status B or E.
        assertTrue(plans.getRows().stream().allMatch(plan -> "BE".contains(plan.getString("planstatus"))));
        plans.pick(planIds.indexOf(12001L));
        view.setValue("transferor", 2L, -1);
        view.invokeOperation("batchadd");
        // Batch add on a bill with no rows asks nothing.
        assertFalse(view.screen().contains("confirm:"));

        view.setValue("plan", 12002L, -1);
        assertTrue(view.screen().contains("confirm: 切换结账计划"));
        view.confirm(MessageBoxResult.Cancel);
        // Cancel restores the old plan and clears the prompt.
        assertEquals(12001L, view.getModel().getValue("plan_id"));
        assertFalse(view.screen().contains("confirm:"));

        // a second cancel, now of the transferor, puts the transferor back and not the plan
        view.setValue("transferor", 3L, -1);
        view.confirm(MessageBoxResult.Cancel);
        assertEquals(2L, view.getModel().getValue("transferor_id"));
        // Neither cancel touched the three rows filled earlier.
        assertEquals(3, view.getModel().getEntryRowCount("transferentity"));

        view.setValue("plan", 12002L, -1);
        view.confirm(MessageBoxResult.OK);
        assertEquals(12002L, view.getModel().getValue("plan_id"));
        // Confirming a plan change empties the transfer rows.
        assertEquals(0, view.getModel().getEntryRowCount("transferentity"));
    }

    @Test
    void openedWithPlanAndTransferorBothAreSetAndLocked() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcc_task_transfer");
        parameter.setCustomParam("plan", 12001L);
        // The transferor is passed as the string "2" but is read back as the long 2.
        parameter.setCustomParam("transferor", "2");
        FormView preset = FormView.open(parameter, null);
        assertEquals(12001L, preset.getModel().getValue("plan_id"));
        assertEquals(2L, preset.getModel().getValue("transferor_id"));
        // An enable of false in the client updates means the preset plan field is locked.
        assertEquals(false, preset.getClientUpdates().get("plan").get("enable"));
        // Presetting the fields does not trigger the change confirmation.
        assertFalse(preset.screen().contains("confirm:"));
    }
}
