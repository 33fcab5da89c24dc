/*
 * Tests the list of fcc_checkout_task: when the new and modify toolbar buttons are refused with a
 * tip, and what new and modify hand to the task form they open. openList() and select() are static
 * and shared with the task form test. select() looks task ids up among the listed rows, so it
 * depends on the rows the list shows when it is called.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/** The task list fcc_checkout_task: its new and modify buttons. */
class CheckOutTaskListPluginTest {
    private ListView list;

    @BeforeEach
    void open() {
        Store.reset();
        list = openList();
    }

    /**
     * Opening the list reads the sample tasks, so Store must be reset before this call.
     */
    static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcc_checkout_task");
        return (ListView) FormView.open(parameter, null);
    }

    /** Selects the list rows of these task ids. */
    static void select(ListView list, long... ids) {
        // The ids are matched with listed.indexOf; an id that is not listed gives index -1.
        List<Object> listed = list.getRows().stream().map(row -> row.getPkValue()).toList();
        list.selectRows(Arrays.stream(ids).mapToInt(id -> listed.indexOf(id)).toArray());
    }

    @Test
    void newAndModifyAreCancelledWithATipWhenTheSelectionIsNotAllowed() {
        // the root node of the source systems is focused at first
        list.itemClick("toolbarap", "tblnew");
        list.focusTreeNode("treeview", "6001");
        select(list, 6003L);
        list.itemClick("toolbarap", "tblnew");
        select(list, 6001L, 6002L);
        list.itemClick("toolbarap", "tblnew");
        list.itemClick("toolbarap", "tblmodifty");
        // The four tips come in click order: no source system focused, a program or manual task
        // selected, two rows selected, and a modify on two rows.
        assertEquals(List.of("tip: 请选择来源系统。", "tip: 程序任务/手工任务不支持执行新增操作。", "tip: 不支持多条任务执行新增操作。",
                "tip: 不支持批量修改，请重新选择数据。"), list.getNotifications());
        // None of the four clicks opened a form.
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    void newUnderATaskSetHandsItsIdSystemAndGroupToTheNewTask() {
        list.focusTreeNode("treeview", "6001");
        select(list, 6002L);
        list.itemClick("toolbarap", "tblnew");
        // The parent task set 6002 and the focused source system 6001 go through the page cache as
        // strings.
        assertEquals("6002", list.getPageCache().get("parentid"));
        assertEquals("6001", list.getPageCache().get("bizsystem"));
        FormView task = list.getChildren().get(0);
        assertEquals(6002L, task.getModel().getDataEntity().getLong("virtualtask"));
        assertEquals(6001L, task.getModel().getDataEntity().getLong("group"));
        // Under a task set the new task defaults to type 2 and may be any of the three types.
        assertEquals("2", task.getModel().getValue("tasktype"));
        assertEquals("[2=程序任务, 3=手工任务, 1=任务集]", task.getControl("tasktype").getState().get("comboItems"));
        // with no row selected a new task of the source system has no parent
        list.selectRows();
        list.itemClick("toolbarap", "tblnew");
        // The parent id is cleared again, so a stale parent from the last new is not reused.
        assertEquals(null, list.getPageCache().get("parentid"));
        // The second new task has no parent and so is type 1.
        assertEquals("1", list.getChildren().get(1).getModel().getValue("tasktype"));
    }

    @Test
    void modifyFlagsTheTaskItOpensForEditing() {
        select(list, 6003L);
        list.itemClick("toolbarap", "tblmodifty");
        FormView task = list.getChildren().get(0);
        // T601 is the number of task 6003, so the selected task is the one that opened.
        assertEquals("T601", task.getModel().getValue("number"));
        assertEquals(false, task.getClientUpdates().get("bar_modify").get("visible"));
        // the form took the flag
        assertEquals(null, list.getPageCache().get("isModify"));
    }
}
