/*
 * Tests the task picker that addrow opens from a transfer bill whose transferor is user 2. The
 * picker offers that user's open entries for the plan, leaving out those already on the bill. Rows
 * picked and confirmed with btnok are appended to the bill, and the picker closes.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.TaskTransferFormPluginTest.flowEntryIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

class TaskTransferSelectFormPluginTest {
    private FormView bill;

    @BeforeEach
    void open() {
        Store.reset();
        bill = FormView.open("fcc_task_transfer");
        // Each test sets its plan after this transferor.
        bill.setValue("transferor", 2L, -1);
    }

    private FormView addrow() {
        bill.invokeOperation("addrow");
        // The newest child is the picker just opened, so a second addrow in one test reads the new
        // picker and not the closed one.
        return bill.getChildren().get(bill.getChildren().size() - 1);
    }

    @Test
    void thePickedTasksComeBackToTheBillAndAreNotOfferedAgain() {
        bill.setValue("plan", 12001L, -1);
        FormView picker = addrow();
        assertEquals(List.of(12011L, 12013L, 12031L), flowEntryIds(picker, "entryentity"));
        // Rows 0 and 2 are entries 12011 and 12031, so 12013 stays behind.
        picker.selectRows("entryentity", 0, 2);
        picker.click("btnok");
        assertTrue(picker.isClosed());
        assertEquals(List.of(12011L, 12031L), flowEntryIds(bill, "transferentity"));
        // Row 1 now holds entry 12031, whose flow id is 12003.
        assertEquals(12003L, bill.getModel().getEntryRowEntity("transferentity", 1).getLong("flowid"));

        picker = addrow();
        // The second picker offers only 12013, since the other two are already on the bill.
        assertEquals(List.of(12013L), flowEntryIds(picker, "entryentity"));
        picker.selectRows("entryentity", 0);
        picker.click("btnok");
        // Picked rows are appended after the existing rows.
        assertEquals(List.of(12011L, 12031L, 12013L), flowEntryIds(bill, "transferentity"));
    }

    @Test
    void aDayEndPlansPickerOffersOnlyTheFlowsOfTheBillsCreationDay() throws Exception {
        bill.setValue("plan", 12002L, -1);
        // A time late in the evening still counts as 2026-12-01, so the picker offers 12041 only.
        bill.setValue("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-01 23:00"), -1);
        assertEquals(List.of(12041L), flowEntryIds(addrow(), "entryentity"));
    }
}
