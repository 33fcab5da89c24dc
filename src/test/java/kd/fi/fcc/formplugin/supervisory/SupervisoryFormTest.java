/*
 * Drives the close-monitoring page through the FormView stub on a store reset before each test. A
 * fresh page is opened first, then a checkout plan is set and updateView run. The tests then
 * inspect the child forms the page embedded and the client updates queued by the page and by its
 * second child.
 */
package kd.fi.fcc.formplugin.supervisory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

/** The close-monitoring page fcc_supervisory: its embedded progress forms and recoloured panels. */
class SupervisoryFormTest {
    private FormView view;

    @BeforeEach
    void open() {
        Store.reset();
        view = FormView.open("fcc_supervisory");
    }

    @Test
    void withNoPlanNothingOpensAndNothingIsRecoloured() {
        // with no checkout plan stored, the page finds none
        Store.execute("DELETE FROM t_fcc_checkout_plan");
        // Reopened after the delete so the page looks for a plan again with the table empty; the
        // page from open() was built while the sample plan still existed.
        view = FormView.open("fcc_supervisory");
        // The missing plan is reported as the first notification, a message of the "tip: " kind.
        assertTrue(view.getNotifications().get(0).startsWith("tip: "));
        // With no plan, even a click on the failed-count label must leave the page with no child
        // form.
        view.click("label_failed_count");
        assertTrue(view.getChildren().isEmpty());
        assertTrue(view.getClientUpdates().isEmpty());
    }

    @Test
    void withAPlanBothProgressFormsAreEmbeddedWithThePlan() {
        view.setValue("checkout_plan", 1L, -1);
        // updateView is what embeds the two progress forms and recolours the panels; before it,
        // children and client updates are not expected to hold them.
        view.updateView();
        List<FormView> children = view.getChildren();
        assertEquals(2, children.size());
        // Children are read in the order they were opened: the percentage form first, the lag form
        // second.
        FormShowParameter percent = children.get(0).getFormShowParameter();
        FormShowParameter lag = children.get(1).getFormShowParameter();
        assertEquals("fcc_supervisory_orgpercen", percent.getFormId());
        assertEquals("progress_flex", percent.getOpenStyle().getTargetKey());
        assertEquals("fcc_supervisory_orglag", lag.getFormId());
        assertEquals("progress_flex2", lag.getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, lag.getOpenStyle().getShowType());
        // Each child gets the plan as the custom parameter "plan", a DynamicObject whose primary
        // key is the id set above.
        assertEquals(1L, ((DynamicObject) percent.getCustomParam("plan")).getPkValue());
        assertEquals(1L, ((DynamicObject) lag.getCustomParam("plan")).getPkValue());
    }

    @Test
    void theNumberedPanelsOfEachLevel2OrgAreRecoloured() {
        view.setValue("checkout_plan", 1L, -1);
        view.updateView();
        // the sample plan has 3 level-2 orgs
        Map<String, Map<String, Object>> own = view.getClientUpdates();
        // List.copyOf of the key set relies on the updates keeping the order they were made: one
        // numbered panel per level-2 org (0 to 2 for the sample's three), then flexpanelap21 last.
        assertEquals(List.of("flex_process0", "flex_process1", "flex_process2", "flexpanelap21"), List.copyOf(own.keySet()));
        assertEquals("#f90d58", own.get("flexpanelap21").get("fc"));
        Map<String, Map<String, Object>> lag = view.getChildren().get(1).getClientUpdates();
        assertEquals(List.of("process_flex0", "process_flex1", "process_flex2"), List.copyOf(lag.keySet()));
        // On the lag child each numbered panel carries both the colour and a refreshed flag, and
        // nothing else.
        assertEquals(Map.of("fc", "#f90d58", "refreshed", true), lag.get("process_flex2"));
    }
}
