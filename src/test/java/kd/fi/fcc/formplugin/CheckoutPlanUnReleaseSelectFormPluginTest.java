/*
 * Tests the picker fcc_unrelease_select. It lists the released flows of the plan given in the plan
 * param, with each flow's started and not-started task counts, and returns the ids of the chosen
 * rows. Clicking btnok with no row selected shows a tip and keeps the picker open. With a row
 * selected, it closes and hands back a list of flow ids.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

/** The picker of released flows to unrelease. */
class CheckoutPlanUnReleaseSelectFormPluginTest {
    private FormView picker;

    @BeforeEach
    void open() {
        Store.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcc_unrelease_select");
        parameter.setCustomParam("plan", 8001L);
        picker = FormView.open(parameter, null);
    }

    @Test
    void theReleasedFlowsComeWithStartedCountsAndTheChosenIdsGoBack() {
        List<DynamicObject> rows = picker.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        DynamicObject flow = rows.get(0);
        // done 1 + failed 1 + one running task (the running task set is left out); 4 tasks in all
        assertEquals(8001L, flow.get("flowid"));
        assertEquals(3, flow.get("startedcount"));
        assertEquals(1, flow.get("notstartcount"));
        // The flow's org is read back as a long id, 102.
        assertEquals(102L, flow.getLong("org"));
        picker.click("btnok");
        assertEquals(List.of("tip: 请选择一行数据。"), picker.getNotifications());
        assertFalse(picker.isClosed());
        picker.selectRows("entryentity", 0);
        picker.click("btnok");
        assertTrue(picker.isClosed());
        // The return data holds flow ids, not the rows themselves.
        assertEquals(List.of(8001L), picker.getReturnData());
    }
}
