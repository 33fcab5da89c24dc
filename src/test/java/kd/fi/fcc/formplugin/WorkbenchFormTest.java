/*
 * Tests the person and org close workbenches against seeded tables. The grid is read as entry id,
 * status and predecessor status, alongside the counter labels and the org tree. Marking a task
 * done or doing, and resetting it through statusrefresh, is checked by reading
 * t_fcc_checkflow_det_entry, the flow's success count and the messages sent. Refusals, the
 * explanation dialog and row hyperlinks are covered too. Helpers query the database directly, so
 * asserts check what the operations wrote, not only what the page shows.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/**
 * The close workbenches on sample plan 1 (December 2026): the person workbench of the admin shows
 * West's task set 20 with close-ledger task 21 (in progress) and depreciation run 22 (not started,
 * waiting for 21); the org workbench shows South's and West's tasks.
 */
class WorkbenchFormTest {
    private static final String GRID = "treeentryentity";

    @BeforeEach
    void seed() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * The month is always December 2026; the extra arguments are key, value pairs, so open(id,
     * "checkmethod", "day_check", "date", d) sets two parameters. An odd count fails on params[i +
     * 1].
     */
    private static FormView open(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("month", new Date(java.sql.Date.valueOf("2026-12-01").getTime()));
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter, null);
    }

    /**
     * Renders a row as id:status, plus /predecessor status when one is shown: "22:a/b" is entry 22
     * not started whose predecessor is in progress, and "20:b" has none.
     */
    private static List<String> grid(FormView view) {
        List<String> rows = new ArrayList<>();
        view.getModel().getEntryEntity(GRID).forEach(row -> rows.add(row.get("eid") + ":" + row.get("taskstatus")
                + ("".equals(row.get("pretaskstatus")) ? "" : "/" + row.get("pretaskstatus"))));
        return rows;
    }

    /**
     * Column labels are upper-cased so lookups use "FTASKSTATUS" whatever case the driver returns;
     * values stay JDBC objects, hence the Number casts.
     */
    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.of("fi"), sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * get(0) throws if the entry id is not in the table.
     */
    private static Map<String, Object> entry(long entryId) {
        return rows("SELECT ftaskstatus, fexecutorid, ftrueendtime, fcheckoutexplain FROM t_fcc_checkflow_det_entry"
                + " WHERE fentryid = ?", entryId).get(0);
    }

    private static int successNum(long flowId) {
        return ((Number) rows("SELECT fsuccessnum FROM t_fcc_checkflow_detail WHERE fid = ?", flowId).get(0)
                .get("FSUCCESSNUM")).intValue();
    }

    private static String label(FormView view, String key) {
        Control label = view.getControl(key);
        return (String) label.getState().get("text");
    }

    /**
     * Collects the receiver ids of every message with this title, sorted as strings, so several
     * messages merge into one list and "10" would sort before "2".
     */
    private static List<String> messages(String title) {
        return Arrays.stream(BusinessDataServiceHelper.load("msg_message", "receivers",
                        new QFilter[]{new QFilter("title", "=", title)}))
                .flatMap(message -> message.getDynamicObjectCollection("receivers").stream())
                .map(receiver -> String.valueOf(receiver.getLong("fbasedataid"))).sorted().collect(Collectors.toList());
    }

    @Test
    void theWorkbenchOpensOnThePlansTasksWithItsTreeAndCounters() {
        FormView person = open("fcc_workbench_person");
        assertEquals(1L, ((DynamicObject) person.getModel().getValue("checkoutplan")).getPkValue());
        assertEquals(List.of("20:b", "21:b", "22:a/b"), grid(person));
        assertEquals(List.of("1", "1", "0"), List.of(label(person, "label_notstart_data"), label(person, "label_doing_data"),
                label(person, "label_done_data")));
        // The page caches each task's predecessors as JSON; here 22 maps to [21].
        assertTrue(person.getPageCache().get("taskToPretasks").contains("\"22\":[21]"));
        String tree = String.valueOf(person.getControl("treeviewap").getState());
        // Tree nodes carry a status suffix after the org name, and org North-1 has no node here.
        assertTrue(tree.contains("West _ 进行中") && tree.contains("South") && !tree.contains("North-1"), tree);

        // the org workbench shows every user's tasks; a drill-down passes its orgs and status
        assertEquals(List.of("11:c", "12:c", "20:b", "21:b", "22:a/b"), grid(open("fcc_workbench_org")));
        FormView drill = open("fcc_workbench_org", "filterOrgIds", List.of(103L), "filterStatusKey", "label_doing_data");
        assertEquals(List.of("20:b", "21:b"), grid(drill));
        // The drill-down filters the grid to org 103 and tasks in progress, yet the not-started
        // counter still shows 1.
        assertEquals("1", label(drill, "label_notstart_data"));
    }

    @Test
    void theTreeAndGridKeepToOrgsTheUserMayView() {
        RequestContext.get().setCurrUserId(2L);
        // Dropping user 2's right on org 103 removes West from both the tree and the grid.
        Store.execute("DELETE FROM t_perm_userorg WHERE fuserid = 2 AND forgid = 103");
        FormView org = open("fcc_workbench_org");
        String tree = String.valueOf(org.getControl("treeviewap").getState());
        assertTrue(tree.contains("Group") && tree.contains("South") && !tree.contains("West"), tree);
        assertEquals(List.of("11:c", "12:c"), grid(org));
    }

    @Test
    void theDayCheckTreeShowsTheStatusOfTheDayWhateverItsTime() {
        // Adds South as a leaf of day plan 13002 so the day tree has a node to label.
        Store.execute("INSERT INTO t_fcc_org_structure (fid, fplanid, forgid, fisleaf) VALUES (13006, 13002, 102, '1')");
        FormView person = open("fcc_workbench_person", "checkmethod", "day_check",
                "date", new Date(java.sql.Timestamp.valueOf("2024-11-15 12:00:00").getTime()));
        assertEquals(List.of("13041:b"), grid(person));
        assertTrue(String.valueOf(person.getControl("treeviewap").getState()).contains("South _ 已延期"));
    }

    @Test
    void markingATaskDoneWritesItAndCascadesToItsSetSuccessorAndCounters() {
        FormView person = open("fcc_workbench_person");
        person.selectRows(GRID, 1);
        person.invokeOperation("done");
        assertTrue(person.screen().contains("confirm: 已成功标注1个手工任务状态。"));
        Map<String, Object> task = entry(21);
        assertEquals("c", task.get("FTASKSTATUS"));
        assertEquals(1L, ((Number) task.get("FEXECUTORID")).longValue());
        assertNotNull(task.get("FTRUEENDTIME"));
        // Flow 2's success count rises from 0 to 1 as task 21 is marked done by user 1.
        assertEquals(1, successNum(2));
        // the set stays in progress while 22 waits; 22's predecessors are now all done
        assertEquals(List.of("20:b", "21:c", "22:a/c"), grid(person));
        // The to-do notice reaches receivers 0 and 1.
        assertEquals(List.of("0", "1"), messages("结账任务待办"));
    }

    @Test
    void aResetPutsTheTaskBackAndTellsItsPlanExecutors() {
        // Sets task 21 to done, with times and user 1 as executor, so there is something to reset.
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c', fexecutorid = 1,"
                + " ftruestarttime = '2026-12-02 09:00:00', ftrueendtime = '2026-12-03 09:00:00' WHERE fentryid = 21");
        Store.execute("UPDATE t_fcc_checkflow_detail SET fsuccessnum = 1 WHERE fid = 2");
        FormView person = open("fcc_workbench_person");
        person.selectRows(GRID, 1);
        person.invokeOperation("statusrefresh");
        assertEquals("a", entry(21).get("FTASKSTATUS"));
        assertEquals(0L, ((Number) entry(21).get("FEXECUTORID")).longValue());
        assertEquals(0, successNum(2));
        assertEquals(List.of("20:a", "21:a", "22:a/a"), grid(person));
        // The reset notice goes to planned executors 1 and 2.
        assertEquals(List.of("1", "2"), messages("结账任务重置提醒"));
    }

    @Test
    void aResetTellsOnlyTheExecutorsOfTheRowsItPutsBack() {
        FormView person = open("fcc_workbench_person");
        // Row 2 (task 22) is already not started, so only task 21 is put back and the receivers
        // stay 1 and 2.
        person.selectRows(GRID, 1, 2);
        person.invokeOperation("statusrefresh");
        assertEquals(List.of("1", "2"), messages("结账任务重置提醒"));
    }

    @Test
    void aResetLeavingASetNoTaskOfTheUserPutsTheSetBackToo() {
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET fexecutorid = 1 WHERE fentryid = 21");
        // With no planned executors and the user executing only 21, resetting 21 leaves set 20
        // nothing of the user's, so set 20 goes back to not started.
        Store.execute("DELETE FROM t_fcc_planexecutionuserid WHERE fentryid IN (21, 22)");
        FormView person = open("fcc_workbench_person");
        person.selectRows(GRID, 1);
        person.invokeOperation("statusrefresh");
        assertEquals(List.of("success: 任务状态已重置。"), person.getNotifications());
        assertEquals("a", entry(20).get("FTASKSTATUS"));
    }

    @Test
    void aSetOverTheUsersTaskSetFollowsIt() {
        Store.execute("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fpid, ftaskid, ftaskstatus) VALUES (19, 2, 3, 0, 3, 'a')");
        // Set 19 now contains set 20; marking 21 done puts 19 in progress too, and 19 appears last
        // in the grid.
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET fpid = 19 WHERE fentryid = 20");
        FormView person = open("fcc_workbench_person");
        person.selectRows(GRID, 1);
        person.invokeOperation("done");
        assertEquals(List.of("20:b", "21:c", "22:a/c", "19:b"), grid(person));
    }

    @Test
    void markingTwoPredecessorsDoneTellsTheirSuccessorOnce() {
        // manual task 23 is a second predecessor of the depreciation run 22
        Store.execute("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fpid, ftaskid, feorgid, ftaskstatus) VALUES (23, 2, 3, 20, 1, 103, 'a')");
        Store.execute("INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (4, 23, 1)");
        Store.execute("INSERT INTO t_fcc_checkout_pretasks_entry (fentryid, fid, fseq, fothertaskid) VALUES (2, 1, 2, 23)");
        FormView person = open("fcc_workbench_person");
        person.selectRows(GRID, 1, 3);
        person.invokeOperation("done");
        // Marking 21 and 23 together still sends one to-do notice to receivers 0 and 1.
        assertEquals(List.of("0", "1"), messages("结账任务待办"));
    }

    @Test
    void theGridReloadedAfterMarkingHasNoRowSelected() {
        FormView person = open("fcc_workbench_person");
        person.selectRows(GRID, 1);
        person.invokeOperation("done");
        person.invokeOperation("statusrefresh");
        // Marking cleared the selection, so the reset is refused and task 21 stays done.
        assertEquals(List.of("tip: 请选择要执行的任务。"), person.getNotifications());
        assertEquals("c", entry(21).get("FTASKSTATUS"));
    }

    @Test
    void markingIsRefusedWhereTheRulesSaySo() {
        FormView person = open("fcc_workbench_person");
        person.invokeOperation("done");
        person.selectRows(GRID, 2);
        person.invokeOperation("done");
        person.selectRows(GRID, 0);
        person.invokeOperation("doing");
        // In order: nothing selected, program task 22 is not in a state that can be marked done,
        // and set 20 is not a manual task.
        assertEquals(List.of("tip: 请选择要执行的任务。", "tip: 只有“提示或失败”状态的程序任务才能标记“已完成”。",
                "tip: 手工任务才能状态标注。"), person.getNotifications());

        // a done task whose successor is done can't be reset
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c' WHERE fentryid IN (21, 22)");
        FormView done = open("fcc_workbench_person");
        done.selectRows(GRID, 1);
        done.invokeOperation("statusrefresh");
        // The refusal names T01, and task 21 stays done.
        assertTrue(done.getNotifications().get(0).contains("T01"));
        assertEquals("c", entry(21).get("FTASKSTATUS"));

        // a page whose predecessor map is gone asks to mark again
        done.getPageCache().remove("taskToPretasks");
        done.selectRows(GRID, 1);
        done.invokeOperation("done");
        // This error is the second notification on the page.
        assertEquals("error: 页面缓存异常，请重新执行。", done.getNotifications().get(1));

        // nothing is marked on a plan that is not released
        Store.execute("UPDATE t_fcc_checkout_plan SET fplanstatus = 'A' WHERE fid IN (1, 12001)");
        FormView draft = open("fcc_workbench_person");
        draft.selectRows(GRID, 1);
        draft.invokeOperation("doing");
        assertEquals(List.of("tip: “2026-12”不存在“已发布”的结账计划。"), draft.getNotifications());
    }

    @Test
    void theExplanationDialogWritesTheExplanationAndAttachmentsBack() {
        FormView person = open("fcc_workbench_person");
        person.selectRows(GRID, 1);
        person.click("checkoutexplain");
        FormView explain = person.getChildren().get(0);
        assertEquals("fcc_checkout_explain", explain.getFormShowParameter().getFormId());
        AttachmentPanel panel = explain.getControl("attachmentpanelap");
        // The dialog opens with one attachment already linked to task 21.
        assertEquals(1, panel.getState().get("files"));
        // a file uploaded in the dialog moves to the workbench's page when OK is clicked
        Store.execute("INSERT INTO t_bd_attachment (fid, fname, fpageid, fstatus, ftempfile) VALUES (50, 'new.txt', ?, 'B', '0')",
                explain.getPageId());
        explain.setValue("attachmentfield", List.of(50L), -1);
        explain.setValue("checkout_explain", "Reconciled", -1);
        explain.click("btnok");

        assertTrue(explain.isClosed());
        assertEquals(person.getPageCache().get("pageId"), rows("SELECT fpageid FROM t_bd_attachment WHERE fid = 50")
                .get(0).get("FPAGEID"));
        assertEquals("Reconciled", person.getModel().getValue("checkoutexplain", 1));
        assertEquals("Reconciled", entry(21).get("FCHECKOUTEXPLAIN"));
        List<Map<String, Object>> attachments = rows("SELECT a.fname FROM t_fcc_checkflow_attachment e"
                + " JOIN t_bd_attachment a ON a.fid = e.fbasedataid WHERE e.fentryid = 21");
        assertEquals(1, attachments.size());
        // Task 21 still links only minutes.txt after the dialog closes.
        assertEquals("minutes.txt", attachments.get(0).get("FNAME"));
    }

    @Test
    void aSecondExplanationLeavesTheFirstOnesAttachmentOnItsTask() {
        FormView person = open("fcc_workbench_person");
        for (int row = 1; row <= 2; row++) {
            person.selectRows(GRID, row);
            person.click("checkoutexplain");
            // Each click opens a new dialog as the next child, at index row - 1, which is
            // confirmed unchanged.
            person.getChildren().get(row - 1).click("btnok");
        }
        // After two dialogs, only one attachment sits on the workbench page, with interid "21".
        assertEquals(List.of(Map.of("FINTERID", "21")),
                rows("SELECT finterid FROM t_bd_attachment WHERE fpageid = ?", person.getPageId()));
    }

    @Test
    void rowLinksOpenThePretasksTheLatestLogWithItsBillsAndTheBusinessObject() {
        FormView person = open("fcc_workbench_person");
        EntryGrid grid = person.getControl(GRID);
        grid.hyperLinkClick("pretaskstatus", 2);
        FormShowParameter pretasks = person.getChildren().get(0).getFormShowParameter();
        assertEquals("fcc_pretasks", pretasks.getFormId());
        // The pretasks form receives the ids of row 2's predecessors.
        assertEquals(List.of(21L), pretasks.getCustomParam("taskIdSet"));
        // a program task not yet run has no status link
        grid.hyperLinkClick("taskstatus", 2);
        // No form opens for row 2's status, so the business object list below is the second child.
        assertEquals(1, person.getChildren().size());
        grid.hyperLinkClick("tobizentity", 2);
        ListView bizObject = (ListView) person.getChildren().get(1);
        assertEquals("fcc_checkout_task", bizObject.getBillFormId());
        // The business object list is opened with the row's org, 103, as fcc_org.
        assertEquals(103L, (Object) bizObject.getFormShowParameter().getCustomParam("fcc_org"));

        FormView org = open("fcc_workbench_org");
        EntryGrid orgGrid = org.getControl(GRID);
        orgGrid.hyperLinkClick("taskstatus", 1);
        assertEquals("fcc_execute_task_log", org.getChildren().get(0).getFormShowParameter().getFormId());
        ListView bills = (ListView) org.getChildren().get(1);
        assertEquals("fcc_checkout_task", bills.getBillFormId());
        // The log form opens first and the list of the log's bills second, here holding two bills.
        assertEquals(2, bills.getRows().size());
        Store.execute("DELETE FROM t_fcc_execute_task_log");
        // Once the logs are deleted, the same link throws KDBizException instead of opening
        // anything.
        assertThrows(KDBizException.class, () -> orgGrid.hyperLinkClick("taskstatus", 1));
    }
}
