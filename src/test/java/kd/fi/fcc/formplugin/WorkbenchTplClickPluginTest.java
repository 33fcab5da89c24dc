/*
 * Checks the expand and collapse buttons of the personal workbench tree grid against the grid
 * control's state map. With no row selected a click sets or clears the whole-tree collapse flag;
 * with rows selected, only those rows get an expanded or collapsed entry under rows.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

class WorkbenchTplClickPluginTest {
    private FormView view;

    @BeforeEach
    void open() {
        // The store is reset first so each test starts from the seeded data.
        Store.reset();
        view = FormView.open("fcc_workbench_person");
        for (int i = 0; i < 3; i++) {
            view.getModel().createNewEntryRow("treeentryentity");
        }
    }

    private Map<String, Object> grid() {
        Control grid = view.getControl("treeentryentity");
        return grid.getState();
    }

    @Test
    void withNoRowSelectedTheButtonsFoldAndOpenTheWholeTree() {
        view.click("collapse_button");
        assertEquals(true, grid().get("collapse"));
        view.click("expand_button");
        assertEquals(false, grid().get("collapse"));
        assertEquals("{}", grid().get("rows"));
    }

    @Test
    void withRowsSelectedOnlyThoseRowsChange() {
        view.selectRows("treeentryentity", 0, 2);
        view.click("expand_button");
        assertEquals("{0=expanded, 2=expanded}", grid().get("rows"));
        view.selectRows("treeentryentity", 2);
        view.click("collapse_button");
        // Row 0 keeps its earlier state because only the newly selected row 2 changes.
        assertEquals("{0=expanded, 2=collapsed}", grid().get("rows"));
        assertEquals(null, grid().get("collapse"));
    }
}
