package kd.fi.fcc.formplugin.supervisory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

/** The progress panels that fcc_supervisory embeds: their generated rows, bars and drill-downs. */
class ProgressPanelFormTest {
    @BeforeEach
    void seed() {
        Store.reset();
        // what the supervisory page keeps when user 1 picks the sample plan 1
        RequestContext.get().setCurrUserId(1L);
        AppCache.get("fi_fcc_supervison").put("planId1", 1L);
    }

    @AfterEach
    void clearPlan() {
        AppCache.get("fi_fcc_supervison").remove("planId1");
    }

    /** The supervisory page with plan 1, and its embedded form: 0 the close progress, 1 the lag. */
    private static FormView embedded(int child) {
        FormView page = FormView.open("fcc_supervisory");
        page.setValue("checkout_plan", 1L, -1);
        page.updateView();
        return page.getChildren().get(child);
    }

    /** A leaf org of plan 1 with its full name, and its flow if a status is given. */
    private static void leaf(long id, String fullname, String status, int tasks, int done) {
        String name = fullname.substring(fullname.lastIndexOf('_') + 1);
        Store.execute("INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (?, ?, ?, '1')", id, name, name);
        Store.execute("INSERT INTO t_fcc_org_structure (fid, fplanid, fname, flevel, forgid, fisleaf, ffullname)"
                + " VALUES (?, 1, ?, 3, ?, '1', ?)", id, name, id, fullname);
        if (status != null) {
            Store.execute("INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, ftasknum, fsuccessnum)"
                    + " VALUES (?, 1, ?, ?, ?, ?)", id, id, status, tasks, done);
        }
    }

    /** The key suffix of the clickable name label that shows the name. */
    private static String row(FormView form, String name) {
        for (int i = 0; i < 10; i++) {
            if (name.equals(form.getPageCache().get("progress" + i))) {
                return String.valueOf(i);
            }
        }
        return null;
    }

    private static Map<String, Object> state(FormView form, String key) {
        return ((Control) form.getControl(key)).getState();
    }

    /** Clicks a name label and returns what it opened. */
    private static FormShowParameter click(FormView form, String key) {
        form.click(key);
        return form.getChildren().get(form.getChildren().size() - 1).getFormShowParameter();
    }

    private static void assertOpensWorkbenchFor(FormShowParameter opened, Set<Long> orgIds) {
        assertEquals("fcc_workbench_org", opened.getFormId());
        assertEquals(ShowType.MainNewTabPage, opened.getOpenStyle().getShowType());
        assertEquals("month_check", opened.getCustomParam("checkmethod"));
        assertEquals("2026-12-01", new SimpleDateFormat("yyyy-MM-dd").format((Date) opened.getCustomParam("month")));
        assertEquals(orgIds, opened.getCustomParam("filterOrgIds"));
    }

    @Test
    void closeProgressShowsARowAGroupWithItsBarsAndDrillsDown() {
        FormView form = embedded(0);
        // sample flows: South released and done, West released with nothing done, North-1 not released
        String south = row(form, "South");
        String west = row(form, "West");
        String north = row(form, "North");
        assertNull(form.getPageCache().get("progress3"));
        assertEquals(Map.of("text", "1"), state(form, "progressnum" + south));
        assertEquals(Map.of("percent", 100), state(form, "task_progress" + south));
        assertEquals(Map.of("text", "100%"), state(form, "org_label" + south));
        assertEquals(Map.of("percent", 0), state(form, "task_progress" + west));
        assertEquals(Map.of("text", "0%"), state(form, "org_label" + west));
        assertEquals(Map.of("text", "100%"), state(form, "task_label" + north));
        assertEquals(Map.of("percent", 0), state(form, "org_progress" + north));
        assertOpensWorkbenchFor(click(form, "progress" + west), Set.of(103L));
    }

    @Test
    void closeProgressGroupsLeavesByTheSecondSegmentOfTheirFullName() {
        leaf(15001, "Group_North_North-2", "3", 4, 4);
        leaf(15002, "Group_North_Sub_North-3", "3", 4, 2);
        leaf(15003, "Group_North_North-4", null, 0, 0);
        leaf(15004, "Solo", "3", 1, 0);
        FormView form = embedded(0);
        String north = row(form, "North");
        // no group for a name without an underscore
        assertNull(form.getPageCache().get("progress3"));
        // North-1 (not released), North-2 (closed), North-3 (half done) have flows; North-4 has none
        assertEquals(Map.of("text", "3"), state(form, "progressnum" + north));
        // released tasks only: 6 of 8 done; 1 of the 3 flows closed
        assertEquals(Map.of("percent", 75), state(form, "task_progress" + north));
        assertEquals(Map.of("text", "33%"), state(form, "org_label" + north));
        assertOpensWorkbenchFor(click(form, "progress" + north), Set.of(104L, 15001L, 15002L, 15003L));
    }

    @Test
    void lagShowsUnfinishedReleasedOrgsUnderTheirGroupAndDrillsDown() {
        FormView form = embedded(1);
        // only West is released and unfinished: group 1, leaf 0
        assertEquals("West", form.getPageCache().get("progress1"));
        assertEquals("West", form.getPageCache().get("progress1_0"));
        assertNull(form.getPageCache().get("progress2"));
        assertNull(form.getPageCache().get("progress1_1"));
        assertEquals(Map.of("percent", 0), state(form, "lag_task_progress10"));
        assertEquals(Map.of("text", "0%"), state(form, "lag_task_label10"));
        assertOpensWorkbenchFor(click(form, "progress1_0"), Set.of(103L));
        // West is done by the next click: its name opens nothing
        Store.execute("UPDATE t_fcc_checkflow_detail SET fsuccessnum = ftasknum WHERE forgid = ?", 103L);
        form.click("progress1_0");
        assertEquals(1, form.getChildren().size());
    }

    @Test
    void tenGroupsKeepKeysApartFromTheLeavesOfTheFirst() {
        // G1..G9 with one unfinished leaf each beside West
        for (int n = 1; n <= 9; n++) {
            leaf(15100 + n, "Group_G" + n + "_L" + n, "3", 10, n);
        }
        FormView form = embedded(1);
        for (int i = 1; i <= 10; i++) {
            String group = form.getPageCache().get("progress" + i);
            assertEquals(group.replace('G', 'L'), form.getPageCache().get("progress" + i + "_0"));
        }
    }

    @Test
    void lagKeepsTheTwentyLowestUnderAHundredPercent() {
        // L1..L21 at 1..21 percent beside West at 0; a flow without tasks counts as done
        for (int n = 1; n <= 21; n++) {
            leaf(15100 + n, "Group_Lag_L" + n, "3", 100, n);
        }
        leaf(15100, "Group_Lag_Empty", "3", 0, 0);
        leaf(15200, "Group_Lag_Draft", "1", 100, 0);
        FormView form = embedded(1);
        String lag = row(form, "Lag");
        List<String> shown = new ArrayList<>();
        for (int k = 0; form.getPageCache().get("progress" + lag + "_" + k) != null; k++) {
            shown.add(form.getPageCache().get("progress" + lag + "_" + k) + " "
                    + state(form, "lag_task_label" + lag + k).get("text"));
        }
        List<String> lowest = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (int n = 1; n <= 19; n++) {
            lowest.add("L" + n + " " + n + "%");
            ids.add(15100L + n);
        }
        assertEquals(lowest, shown);
        assertOpensWorkbenchFor(click(form, "progress" + lag), Set.copyOf(ids));
    }
}
