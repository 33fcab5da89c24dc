/*
 * Tests the task form fcc_checkout_task: which task types and parts it offers by state, the
 * confirm that a save raises when enabled plans use the task, and the F7 pickers of its service
 * rows. Forms under edit are opened from the task list, through that list test's helpers, so the
 * list's page cache can be checked after the form takes the modify flag. update() reads what the
 * form pushed to the client for one control, and offered() opens an F7 on an entry row and returns
 * the ids its picker lists.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/** The task form fcc_checkout_task: its states, the save that enabled plans hold up, and its service pickers. */
class CheckOutTaskFormPluginTest {
    private ListView list;

    @BeforeEach
    void seed() {
        Store.reset();
        // The list is opened fresh for each test after the reset, so modify() always finds the
        // sample tasks.
        list = CheckOutTaskListPluginTest.openList();
    }

    /** The task opened for editing from the list. */
    private FormView modify(long id) {
        CheckOutTaskListPluginTest.select(list, id);
        // tblmodifty is the modify button key as the list defines it; the edit form becomes the
        // newest child of the list.
        list.itemClick("toolbarap", "tblmodifty");
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private static Object update(FormView view, String key, String what) {
        // getOrDefault gives null for a control the form never updated, so null means untouched
        // and not false.
        return view.getClientUpdates().getOrDefault(key, Map.of()).get(what);
    }

    /** The ids that the F7 picker of a field on an entry row offers. */
    private static List<Object> offered(FormView view, String field, int row) {
        view.f7(field, row);
        // The picker just opened is the newest child, so the last child is read.
        ListView picker = (ListView) view.getChildren().get(view.getChildren().size() - 1);
        return picker.getRows().stream().map(r -> r.getPkValue()).toList();
    }

    @Test
    void aNewTaskWithoutParentIsATaskSetOnly() {
        FormView view = FormView.open("fcc_checkout_task");
        // With no parent the type is 1 and the combo holds only that one item, shown locked.
        assertEquals("1", view.getModel().getValue("tasktype"));
        assertEquals("[1=任务集]", view.getControl("tasktype").getState().get("comboItems"));
        assertEquals(false, update(view, "tasktype", "enable"));
        assertEquals(false, update(view, "advconap", "visible"));
        assertEquals(false, update(view, "virtualtask", "visible"));
        assertEquals(false, update(view, "bar_modify", "visible"));
    }

    @Test
    void theFormMovesBetweenReadModifyAndSaved() {
        BillShowParameter read = new BillShowParameter();
        read.setFormId("fcc_checkout_task");
        read.setPkId(6003L);
        read.setStatus(OperationStatus.VIEW);
        FormView viewed = FormView.open(read, null);
        assertEquals(false, update(viewed, "fs_baseinfo", "enable"));
        assertEquals(false, update(viewed, "bar_save", "visible"));
        // An existing program or manual task offers only types 2 and 3.
        assertEquals("[2=程序任务, 3=手工任务]", viewed.getControl("tasktype").getState().get("comboItems"));
        // a task set with child tasks keeps only its name and explanation editable
        read.setPkId(6002L);
        FormView set = FormView.open(read, null);
        assertEquals(false, update(set, "level", "enable"));
        assertEquals(true, update(set, "name", "enable"));

        FormView view = modify(6003L);
        // Right after modify opens, the base info group has not been updated at all, while the
        // source system is locked.
        assertEquals(null, update(view, "fs_baseinfo", "enable"));
        assertEquals(false, update(view, "bizsystem", "enable"));
        view.invokeOperation("save");
        assertEquals(false, update(view, "fs_baseinfo", "enable"));
        assertEquals(true, update(view, "bar_modify", "visible"));
        assertEquals(false, update(view, "bar_save", "visible"));
        view.invokeOperation("modify");
        assertEquals(true, update(view, "fs_baseinfo", "enable"));
        assertEquals(true, update(view, "bar_save", "visible"));
        assertEquals(false, update(view, "bar_modify", "visible"));
        // The form consumed the isModify flag the list set, leaving the list's page cache empty.
        assertEquals(null, list.getPageCache().get("isModify"));
    }

    @Test
    void aSaveThatEnabledPlansUseAsksFirstAndOnYesDropsBlankRows() {
        // Only plan 6001 has status B; the confirm below names it and not plan 6002 with status A,
        // though both plans use task 6003.
        Store.execute("INSERT INTO t_fcc_checkout_plan (fid, fname, fplanstatus) VALUES (6001, 'Year-end', 'B'), (6002, 'Draft', 'A')");
        Store.execute("INSERT INTO t_fcc_checkflow_detail (fid, fplanid) VALUES (6001, 6001), (6002, 6002)");
        Store.execute("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, ftaskid) VALUES (6001, 6001, 6003), (6002, 6002, 6003)");
        FormView view = modify(6003L);
        // An empty entry row is added to show that a confirmed save drops it.
        view.getModel().createNewEntryRow("entryentity");
        view.setValue("name", "Post all vouchers", -1);
        view.invokeOperation("save");
        assertTrue(view.screen().contains("confirm: 当前任务已被结账计划““Year-end””引用"));
        assertEquals("Post vouchers", Store.loadById("fcc_checkout_task", 6003L).getString("name"));
        // No cancels the save, so the stored name stays the old one.
        view.confirm(MessageBoxResult.No);
        assertEquals("Post vouchers", Store.loadById("fcc_checkout_task", 6003L).getString("name"));

        view.invokeOperation("save");
        view.confirm(MessageBoxResult.Yes);
        assertEquals("Post all vouchers", Store.loadById("fcc_checkout_task", 6003L).getString("name"));
        // The blank row added before was dropped, leaving the task's three stored rows.
        assertEquals(3, Store.loadById("fcc_checkout_task", 6003L).getDynamicObjectCollection("entryentity").size());
        assertEquals("success: 修改成功。", view.getNotifications().get(0));
        assertEquals(false, update(view, "bar_save", "visible"));
    }

    @Test
    void aServiceStandsInOneRowOnlyAndPredecessorsCloseNoLoop() {
        FormView view = modify(6003L);
        // rows: S01, S02 after S01, S03 after S02; S04 is of another source system
        view.getModel().createNewEntryRow("entryentity");
        // All services are taken by rows 0 to 2, so the new row 3 is offered none.
        assertEquals(List.of(), offered(view, "service", 3));
        view.setValue("service", null, 2);
        // Clearing row 2 frees 6003 for row 3; it is put back right after.
        assertEquals(List.of(6003L), offered(view, "service", 3));
        view.setValue("service", 6003L, 2);
        // S02 waits for S01 and S03 for S02, so S01 can wait for neither
        assertEquals(List.of(), offered(view, "preservice", 0));
        assertEquals(List.of(6001L, 6002L), offered(view, "preservice", 2));
        assertEquals(List.of(), offered(view, "preservice", 3));
    }
}
