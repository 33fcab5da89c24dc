/*
 * Tests the template form fcc_checkout_template: how its task grid keeps a tree, which tasks and
 * predecessors each row may pick, how plan times move, and how rows lock by state. openSample
 * loads sample template 6001 in a given state, and tree() renders the grid as task id / parent row
 * index so one list shows both order and nesting. Pickers are opened with f7() and picked from,
 * which runs the form's code that fills the whole subtree or shifts the times. State checks read
 * client updates and the grid's state of lockedRows and collapse.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/** The template form fcc_checkout_template: its tree of tasks, their pickers, and its states. */
class CheckOutTemplateFormPluginTest {
    @BeforeEach
    void seed() {
        Store.reset();
    }

    /** Sample template 6001: GL close set > Post vouchers, Sub-ledger set > Close AP (after Post vouchers), Reconcile. */
    private static FormView openSample(OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fcc_checkout_template");
        parameter.setPkId(6001L);
        parameter.setStatus(status);
        return FormView.open(parameter, null);
    }

    /** Each row as task id / row index of its parent (-1 at the root). */
    private static List<String> tree(FormView view) {
        List<DynamicObject> rows = view.getModel().getEntryEntity("taskentry");
        List<Object> ids = rows.stream().map(DynamicObject::getPkValue).toList();
        // pid holds the id of the parent row; a pid matching no row id gives -1, which marks a
        // root row.
        return rows.stream().map(r -> r.getLong("task") + "/" + ids.indexOf(r.get("pid"))).toList();
    }

    private static Object update(FormView view, String key, String what) {
        // Null means the form never sent that property for the control.
        return view.getClientUpdates().getOrDefault(key, Map.of()).get(what);
    }

    private static Object gridState(FormView view, String what) {
        // Grid properties such as lockedRows come as strings like [0, 2].
        return view.getControl("taskentry").getState().get(what);
    }

    private static ListView f7(FormView view, String field, int row) {
        view.f7(field, row);
        return (ListView) view.getChildren().get(view.getChildren().size() - 1);
    }

    private static List<Object> offered(FormView view, String field, int row) {
        return f7(view, field, row).getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void pickingTaskSetsInTheDialogAddsTheirWholeSubtrees() {
        FormView view = FormView.open("fcc_checkout_template");
        view.getModel().createNewEntryRow("taskentry");
        ListView dialog = f7(view, "task", 0);
        // the root offers the enabled level-1 task sets
        assertEquals(List.of(6001L, 6006L), dialog.getRows().stream().map(DynamicObject::getPkValue).toList());
        // Picking both sets fills in every task below them, each under its parent row.
        dialog.pick(0, 1);
        assertEquals(List.of("6001/-1", "6003/0", "6002/0", "6004/2", "6005/2", "6006/-1", "6007/5"), tree(view));
        // Row 1 (6003) takes its plan from the task: 36000 seconds is 10:00.
        assertEquals(36000, view.getModel().getValue("endtime", 1));
        // Rows 0, 2 and 5 are the task sets 6001, 6002 and 6006, locked while their children are
        // not.
        assertEquals("[0, 2, 5]", gridState(view, "lockedRows"));
    }

    @Test
    void aTaskSetSetByIdFromTheClientAddsItsSubtree() {
        FormView view = FormView.open("fcc_checkout_template");
        view.getModel().createNewEntryRow("taskentry");
        view.setValue("task", 6001L, 0);
        assertEquals(List.of("6001/-1", "6003/0", "6002/0", "6004/2", "6005/2"), tree(view));
        // The grid is left unfolded after the subtree is added.
        assertEquals(false, gridState(view, "collapse"));
    }

    @Test
    void eachRowOffersTheTasksOfItsPlaceInTheTree() {
        FormView view = FormView.open("fcc_checkout_template");
        IDataModel model = view.getModel();
        model.createNewEntryRow("taskentry");
        model.setValue("task", 6001L, 0);
        model.createNewEntryRow("taskentry");
        // 6001 is used by row 0, so root row 1 is offered only 6006.
        assertEquals(List.of(6006L), offered(view, "task", 1));
        view.selectRows("taskentry", 0);
        view.itemClick("advcontoolbarap", "newchildtask");
        // The child row goes in right after its parent, pushing the blank root row to index 2.
        assertEquals(List.of("6001/-1", "0/0", "0/-1"), tree(view));
        // Under 6001 the offers are its children 6002 and 6003.
        assertEquals(List.of(6002L, 6003L), offered(view, "task", 1));
    }

    @Test
    void newChildTaskGoesUnderOneSelectedTaskSetOnly() {
        FormView view = openSample(OperationStatus.EDIT);
        view.selectRows("taskentry", 0, 2);
        view.itemClick("advcontoolbarap", "newchildtask");
        view.selectRows("taskentry", 1);
        view.itemClick("advcontoolbarap", "newchildtask");
        view.selectRows("taskentry");
        view.itemClick("advcontoolbarap", "newchildtask");
        view.selectRows("taskentry", 5);
        view.itemClick("advcontoolbarap", "newchildtask");
        assertEquals(List.of("tip: 不支持批量任务新增子任务，请重新选择数据。", "tip: 程序任务/手工任务不支持新增子任务，请重新选择数据。",
                "tip: 空数据不支持新增子任务，请重新选择数据。"), view.getNotifications());
        view.selectRows("taskentry", 2);
        view.itemClick("advcontoolbarap", "newchildtask");
        // A child of set 6002 goes after its last child, at row 5 with parent row 2.
        assertEquals(List.of("6001/-1", "6003/0", "6002/0", "6004/2", "6005/2", "0/2", "0/-1"), tree(view));
    }

    @Test
    void predecessorsLeaveOutTheTaskItselfTaskSetsAndWhatWouldCloseALoop() {
        FormView view = openSample(OperationStatus.EDIT);
        // Close AP waits for Post vouchers, so Post vouchers may only wait for Reconcile
        assertEquals(List.of(6005L), offered(view, "pretasks", 1));
        // once Reconcile waits for Close AP, waiting for Reconcile would close a loop too
        view.getModel().setValue("pretasks", List.of(6004L), 4);
        assertEquals(List.of(), offered(view, "pretasks", 1));
        view.getModel().createNewEntryRow("taskentry");
        // A blank row with no task is offered no predecessor.
        assertEquals(List.of(), offered(view, "pretasks", 5));
    }

    @Test
    void aLaterPredecessorMovesThePlanKeepingItsLength() {
        FormView view = openSample(OperationStatus.EDIT);
        // Close AP runs day 1 10:00 to day 2 0:00; Reconcile ends day 2 12:00
        f7(view, "pretasks", 3).pick(1);
        IDataModel model = view.getModel();
        // The plan lasts 14 hours (day 1 10:00 to day 2 0:00); moved to start at day 2 43200
        // (12:00), it ends at day 3 7200 (02:00).
        assertEquals(List.of(2, 43200, 3, 7200), List.of(model.getValue("startdate", 3), model.getValue("starttime", 3),
                model.getValue("enddate", 3), model.getValue("endtime", 3)));
        // One notification reports the move.
        assertEquals(1, view.getNotifications().size());
    }

    @Test
    void replacingARowsTaskTakesTheNewTasksPlan() {
        FormView view = openSample(OperationStatus.EDIT);
        // Close AP (day 1 10:00 to day 2 0:00) becomes Reconcile (day 2 0:00 to 12:00)
        view.setValue("task", 6005L, 3);
        IDataModel model = view.getModel();
        // The row drops its old times and takes Reconcile's plan: day 2 0 to day 2 43200.
        assertEquals(List.of(2, 0, 2, 43200), List.of(model.getValue("startdate", 3), model.getValue("starttime", 3),
                model.getValue("enddate", 3), model.getValue("endtime", 3)));
    }

    @Test
    void theFormLocksAndShowsItsPartsByState() {
        FormView created = FormView.open("fcc_checkout_template");
        assertEquals(false, update(created, "bar_modify", "visible"));
        assertEquals(false, update(created, "temptype", "enable"));

        FormView view = openSample(OperationStatus.VIEW);
        // In view state every row of the grid is locked.
        assertEquals("[0, 1, 2, 3, 4]", gridState(view, "lockedRows"));
        assertEquals(false, update(view, "fs_baseinfo", "enable"));
        assertEquals(false, update(view, "advcontoolbarap", "visible"));
        view.invokeOperation("modify");
        // In modify only the task set rows stay locked, and the number stays read-only.
        assertEquals("[0, 2]", gridState(view, "lockedRows"));
        assertEquals(true, update(view, "bar_save", "visible"));
        assertEquals(false, update(view, "number", "enable"));
        view.setValue("checkouttype", "D", -1);
        // Checkout type D hides the start date, and clearing the type shows it again.
        assertEquals(false, update(view, "startdate", "visible"));
        view.setValue("checkouttype", null, -1);
        assertEquals(true, update(view, "startdate", "visible"));
        view.invokeOperation("save");
        assertEquals("[0, 1, 2, 3, 4]", gridState(view, "lockedRows"));
        assertEquals(true, update(view, "bar_modify", "visible"));

        FormView copy = openSample(OperationStatus.ADDNEW);
        // A copy opened as new has no locked rows, an editable number and the same tree.
        assertEquals(null, gridState(copy, "lockedRows"));
        assertEquals(true, update(copy, "number", "enable"));
        assertEquals(true, update(copy, "taskentry", "enable"));
        assertEquals(List.of("6001/-1", "6003/0", "6002/0", "6004/2", "6005/2"), tree(copy));
        copy.setValue("number", "TPL02", -1);
        copy.invokeOperation("save");
        // Saving the copy under number TPL02 leaves template 6001 with its five rows and gives the
        // copy five rows of its own.
        assertEquals(5, Store.loadById("fcc_checkout_template", 6001L).getDynamicObjectCollection("taskentry").size());
        assertEquals(5, Store.loadById("fcc_checkout_template", copy.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("taskentry").size());
    }

    @Test
    void sortingByDateOrdersTheTasksOfOneParentAndTheLabelsFoldTheTree() {
        FormView view = openSample(OperationStatus.EDIT);
        // Sub-ledger set (day 0) starts before its sibling Post vouchers (day 1)
        view.itemClick("advcontoolbarap", "sortbydate");
        // Sorting moves 6002 ahead of 6003 under 6001 and carries its children along, now under
        // row 1.
        assertEquals(List.of("6001/-1", "6002/0", "6003/0", "6004/1", "6005/1"), tree(view));
        // seq follows the new order, so the second row has seq 2.
        assertEquals(2, view.getModel().getEntryEntity("taskentry").get(1).getInt("seq"));
        view.click("collapse");
        assertEquals(true, gridState(view, "collapse"));
    }
}
