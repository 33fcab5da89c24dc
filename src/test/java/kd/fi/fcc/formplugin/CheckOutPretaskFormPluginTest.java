/*
 * Tests the prerequisite form that the person workbench opens from the pretask status link on tree
 * row 2: how it lists the prerequisites, resets them on refresh and sends reminders on press. Each
 * test first changes the stored task entries, then calls openFromWorkbench, which opens the
 * workbench for December 2026 on the 16th and takes its first child form as the pretask form.
 * Refresh writes the reset to the database and also pushes it back into the workbench rows and
 * tree, so the tests check the database, the workbench model and the tree label together.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/**
 * The pretask form that the person workbench opens from the depreciation run (entry 22), whose
 * prerequisite is the close-ledger task 21 of sample plan 1.
 */
class CheckOutPretaskFormPluginTest {
    /**
     * The parent form; refresh must update its rows, so it is kept next to the child.
     */
    private FormView workbench;
    private FormView pretasks;

    @BeforeEach
    void open() {
        Store.reset();
        // User 1 is current for each test; the press test counts user 1 among the receivers.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Must run after any Store change a test needs, because both forms read their rows when they
     * open.
     */
    private void openFromWorkbench() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcc_workbench_person");
        parameter.setCustomParam("month", new Date(java.sql.Date.valueOf("2026-12-01").getTime()));
        parameter.setCustomParam("date", new Date(java.sql.Date.valueOf("2026-12-16").getTime()));
        workbench = FormView.open(parameter, null);
        ((EntryGrid) workbench.getControl("treeentryentity")).hyperLinkClick("pretaskstatus", 2);
        pretasks = workbench.getChildren().get(0);
    }

    private static String status(long entryId) {
        // Reads the stored status of one task entry straight from the database, bypassing both
        // forms.
        return QueryServiceHelper.queryOne("fcc_checkout_flow_detail", "taskentry.taskstatus",
                new QFilter[]{new QFilter("taskentry.id", "=", entryId)}).getString("taskentry.taskstatus");
    }

    @Test
    void thePrerequisitesAreListedWithTheirTimesOnTheWorkbenchDate() {
        // 30600 seconds after midnight is 08:30, and 86400 seconds is a full day.
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET fstartdaytime = 30600, fenddaytime = 86400 WHERE fentryid = 21");
        openFromWorkbench();
        assertEquals(1, pretasks.getModel().getEntryRowCount("entryentity"));
        assertEquals(21L, pretasks.getModel().getValue("id", 0));
        assertEquals(2L, pretasks.getModel().getValue("checkoutflowid", 0));
        assertEquals("2026-12-16 08:30", String.format("%tF %<tR", pretasks.getModel().getValue("startdaytime", 0)));
        // a full day of seconds turns into midnight of the next day
        assertEquals("2026-12-17 00:00", String.format("%tF %<tR", pretasks.getModel().getValue("enddaytime", 0)));
        // the month check hides the times of day
        assertEquals(Boolean.FALSE, pretasks.getClientUpdates().get("startdaytime").get("visible"));
    }

    @Test
    void refreshResetsADonePrerequisiteHereInTheDatabaseAndOnTheWorkbench() {
        // Status c with an executor and an end time stands for a finished prerequisite.
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c', fexecutorid = 1,"
                + " ftrueendtime = '2026-12-03 09:00:00' WHERE fentryid = 21");
        openFromWorkbench();
        pretasks.selectRows("entryentity", 0);
        pretasks.click("refresh");
        // After refresh the prerequisite is back to status a in the pretask form, in the database
        // and on the workbench.
        assertEquals("a", pretasks.getModel().getValue("taskstatus", 0));
        assertEquals("a", status(21));
        // Workbench rows 1 and 0 and the pretask status of row 2 all take the reset, so the
        // workbench reflects it without reopening.
        assertEquals("a", workbench.getModel().getValue("taskstatus", 1));
        assertEquals("a", workbench.getModel().getValue("taskstatus", 0));
        assertEquals("a", workbench.getModel().getValue("pretaskstatus", 2));
        // The label of the tree node for West is rebuilt with the new status text.
        assertTrue(String.valueOf(workbench.getControl("treeviewap").getState()).contains("West _ 未开始"));
    }

    @Test
    void refreshingAFailedPrerequisiteLowersTheFlowsFailedCount() {
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'd' WHERE fentryid = 21");
        // Flow 2 counts one success and one failure; the failure is entry 21 with status d.
        Store.execute("UPDATE t_fcc_checkflow_detail SET fsuccessnum = 1, ffailednum = 1 WHERE fid = 2");
        openFromWorkbench();
        pretasks.selectRows("entryentity", 0);
        pretasks.click("refresh");
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(2L, "fcc_checkout_flow_detail", "successnum,failednum");
        // Resetting the failed entry lowers the failed count from 1 to 0 and leaves the success
        // count at 1.
        assertEquals(List.of(1, 0), List.of(flow.getInt("successnum"), flow.getInt("failednum")));
    }

    @Test
    void aPrerequisiteWhoseSuccessorIsDoneIsNotResetButTheOthersAreAndNothingSelectedGivesATip() {
        // Entry 23 is a second, finished prerequisite added to the same flow through pretasks
        // entry 2 of plan 1.
        Store.execute("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fpid, ftaskid, feorgid, ftaskstatus) VALUES (23, 2, 3, 20, 2, 103, 'c')");
        Store.execute("INSERT INTO t_fcc_checkout_pretasks_entry (fentryid, fid, fseq, fothertaskid) VALUES (2, 1, 2, 23)");
        openFromWorkbench();
        pretasks.click("refresh");
        // Refresh with no row selected changes nothing and only shows a tip.
        assertEquals(List.of("tip: 请选择要执行的任务。"), pretasks.getNotifications());
        // donePreTasks names 21 as a prerequisite whose successor is done, so it must not be
        // reset.
        pretasks.getFormShowParameter().setCustomParam("donePreTasks", List.of(21L));
        pretasks.selectRows("entryentity", 0, 1);
        pretasks.click("refresh");
        assertTrue(pretasks.getNotifications().get(1).contains("T01"));
        // 21 keeps its status b and 23 is reset from c to a; the second notification names T01.
        assertEquals(List.of("b", "a"), List.of(status(21), status(23)));
    }

    @Test
    void pressRemindsTheExecutorAndPlannedExecutorsOfEachUnfinishedPrerequisite() {
        openFromWorkbench();
        pretasks.selectRows("entryentity", 0);
        pretasks.click("press");
        DynamicObject[] sent = BusinessDataServiceHelper.load("msg_message", "content,receivers", new QFilter[0]);
        // One message is sent for the one unfinished prerequisite, to its executor and its planned
        // executors (users 1, 2 and 3).
        assertEquals(1, sent.length);
        assertEquals(Set.of(1L, 2L, 3L), sent[0].getDynamicObjectCollection("receivers").stream()
                .map(receiver -> receiver.getLong("fbasedataid")).collect(Collectors.toSet()));
        assertTrue(sent[0].getString("content").contains("Close ledger"));
        // a finished prerequisite needs no reminder
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c' WHERE fentryid = 21");
        openFromWorkbench();
        pretasks.selectRows("entryentity", 0);
        pretasks.click("press");
        // The count is still the one message of the first press, because the store is not reset in
        // between and a finished prerequisite gets no reminder.
        assertEquals(1, BusinessDataServiceHelper.load("msg_message", "id", new QFilter[0]).length);
    }
}
