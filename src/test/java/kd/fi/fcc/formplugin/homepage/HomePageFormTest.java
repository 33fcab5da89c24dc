/*
 * Exercises the checkout home page and the four forms embedded in it, which are read back as child
 * views: 0 counts the user's tasks by status, 1 shows task and leaf-org progress, 2 lists pending
 * tasks and 3 ranks orgs by completion rate. The checkmethod, month and date fields choose the
 * plan, and the cards rebind when these change or when the toolbar refresh runs. Each test resets
 * the store and opens the page as user 1, so the expected numbers come from the sample rows.
 */
package kd.fi.fcc.formplugin.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

/**
 * The checkout home page fcc_apphome and its four embedded cards, on its sample plans: month-end plan
 * 13001 (November 2024) and day-end plan 13002.
 */
class HomePageFormTest {
    private FormView home;

    @BeforeEach
    void open() {
        Store.reset();
        // the other sample plans are not yet released here, so 13001 is the latest released month-end plan
        Store.execute("UPDATE t_fcc_checkout_plan SET fplanstatus = 'A' WHERE fid NOT IN (13001, 13002)");
        // The cards that count the user's own tasks read this id, so it is set before the page
        // opens.
        RequestContext.get().setCurrUserId(1L);
        home = FormView.open("fcc_apphome");
    }

    private FormView card(int index) {
        return home.getChildren().get(index);
    }

    private static Object state(FormView card, String key, String name) {
        Control control = card.getControl(key);
        return control.getState().get(name);
    }

    private List<Object> doTaskCounts() {
        List<Object> counts = new ArrayList<>();
        // The order is not started, in progress, failed, late; the values are label texts, so they
        // compare as strings.
        for (String key : new String[]{"label_notstart_data", "label_doing_data", "label_failed_data", "label_delay_data"}) {
            counts.add(state(card(0), key, "text"));
        }
        return counts;
    }

    private List<String> orgRateRows() {
        List<String> rows = new ArrayList<>();
        // The org-rate card has ten fixed panels, and a row exists while its panel is visible, so
        // the loop stops at the first hidden one or after ten. Each row reads as name, bar
        // percent, rate text and a done/total tip, e.g. West 33 33% 1/3.
        for (int i = 1; i <= 10 && Boolean.TRUE.equals(card(3).getClientUpdates().get("flexpanelap" + i).get("visible")); i++) {
            rows.add(state(card(3), "lab_org" + i, "text") + " " + state(card(3), "progress" + i, "percent") + " "
                    + state(card(3), "lab_rate" + i, "text") + " " + state(card(3), "lab_rate" + i, "tips"));
        }
        return rows;
    }

    private static Date date(int year, int month, int day) {
        // Gives midnight in the system zone, which is the form the day values take in the model,
        // so plain equality works on whole days.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void theHomePageOpensOnTheLatestMonthEndPlan() {
        // Opening picks plan 13001's month, shows the month field and hides the date field.
        assertEquals(date(2024, 11, 1), home.getModel().getValue("month"));
        assertEquals(Map.of("visible", true), home.getClientUpdates().get("month"));
        assertEquals(Map.of("visible", false), home.getClientUpdates().get("date"));
    }

    @Test
    void theDayCheckFiltersOnTheDayPlanAndEveryCardRebinds() {
        home.setValue("checkmethod", "day_check", -1);
        assertEquals(Map.of("visible", true), home.getClientUpdates().get("date"));
        assertEquals(Map.of("visible", false), home.getClientUpdates().get("month"));
        // today has no day-end plan
        assertEquals(List.of("0", "0", "0", "0"), doTaskCounts());
        // The pending card empties as well, since there is no day plan to list from.
        assertEquals(0, card(2).getModel().getEntryRowCount("entryentity"));

        home.setValue("date", date(2024, 11, 15), -1);
        // the one task of plan 13002's flow on the 15th, late at 17:30 of that day
        assertEquals(List.of("0", "1", "0", "1"), doTaskCounts());
        assertEquals("1", state(card(1), "label_all_task", "text"));
        // South's row: 0 of 1 task done, so the bar is 0 and the rate 0%.
        assertEquals(List.of("South 0 0% 0/1"), orgRateRows());

        // clearing the date puts the old one back
        home.setValue("date", null, -1);
        assertEquals(date(2024, 11, 15), home.getModel().getValue("date"));
    }

    @Test
    void theTaskCardCountsTheUsersTasksByStatusAndLateness() {
        // not started 13021; in progress 13012 and 13014; failed 13022 (a planned executor); late 13021 and
        // 13012 - not 13031, done late; the task set 13013 and other users' tasks are left out
        assertEquals(List.of("1", "2", "1", "2"), doTaskCounts());
    }

    @Test
    void clickingACountOpensThePersonalWorkbenchFilteredByIt() {
        // The click opens one child form whose custom params carry the clicked label key as
        // filterStatusKey, plus the home page's current checkmethod, month and date.
        card(0).click("label_delay_data");
        FormShowParameter parameter = card(0).getChildren().get(0).getFormShowParameter();
        assertEquals("fcc_workbench_person", parameter.getFormId());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
        assertEquals("label_delay_data", parameter.getCustomParam("filterStatusKey"));
        assertEquals("month_check", parameter.getCustomParam("checkmethod"));
        assertEquals(date(2024, 11, 1), parameter.getCustomParam("month"));
        assertEquals(home.getModel().getValue("date"), parameter.getCustomParam("date"));
    }

    @Test
    void withNoPlanTheCardsAreEmptyAndACountOpensNothing() {
        // Dropping 13001 leaves no released month-end plan, so the reopened page has no month.
        Store.execute("DELETE FROM t_fcc_checkout_plan WHERE fid = 13001");
        home = FormView.open("fcc_apphome");
        assertNull(home.getModel().getValue("month"));
        assertEquals(List.of("0", "0", "0", "0"), doTaskCounts());
        assertEquals("0%", state(card(1), "done_org_process_percent", "text"));
        assertEquals(List.of(), orgRateRows());
        card(0).click("label_doing_data");
        // With no plan, the count click opens no workbench.
        assertTrue(card(0).getChildren().isEmpty());
    }

    @Test
    void theProgressCardShowsTheUsersTasksAndTheLeafOrgsDone() {
        FormView process = card(1);
        assertEquals(List.of("3", "7", "1", "3"), List.of(state(process, "label_done_task", "text"),
                state(process, "label_all_task", "text"), state(process, "label_done_org", "text"),
                state(process, "label_all_org", "text")));
        // 3 of 7 tasks is 42.86%, and the bar shows 43, so the percent is rounded to the nearest
        // whole number.
        assertEquals(43, state(process, "done_task_process", "percent"));
        assertEquals("43%", state(process, "done_task_process_percent", "text"));
        // only North-1 is closed (late)
        assertEquals(33, state(process, "done_org_process", "percent"));
        // 1 of 3 leaf orgs gives 33.33%, shown as 33 on the bar and as 33% in its label.
        assertEquals("33%", state(process, "done_org_process_percent", "text"));
    }

    @Test
    void theOrgRateCardListsOrgsFromTheLowestRateAndThePersonTabCountsOnlyTheUsersTasks() {
        assertEquals(List.of("West 33 33% 1/3", "South 50 50% 2/4", "North-1 100 100% 1/1"), orgRateRows());
        ((Tab) card(3).getControl("tabap")).select("person");
        // Selecting the person tab recounts in place: West drops to 0 of 2, while the rows stay
        // ordered lowest rate first.
        assertEquals(List.of("West 0 0% 0/2", "South 50 50% 2/4", "North-1 100 100% 1/1"), orgRateRows());
    }

    @Test
    void theOrgRateCardKeepsTheTenLowestRates() {
        // Adds nine leaf orgs under parent 100, each with a status-3 flow on plan 13001 holding
        // one task at status a, so each rates 0 of 1.
        for (int i = 1; i <= 9; i++) {
            long org = 13100 + i;
            Store.execute("INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (?, ?, ?, '1')", org, "09" + i, "Org" + i);
            Store.execute("INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid, flongnumber, flevel, fisleaf) "
                    + "VALUES (?, 10, ?, 100, ?, 2, '1')", org, org, "01!09" + i);
            Store.execute("INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus) VALUES (?, 13001, ?, '3')", org, org);
            Store.execute("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, ftaskid, ftaskstatus) VALUES (?, ?, 1, 'a')",
                    org, org);
        }
        // The refresh reloads the cards from the store without reopening the page.
        home.itemClick("toolbarap", "bar_refresh");
        List<String> rows = orgRateRows();
        assertEquals(10, rows.size());
        // The nine tie at 0%, so only their shape is checked; West at 33% fills the tenth slot,
        // and South and North-1 fall off.
        assertTrue(rows.subList(0, 9).stream().allMatch(row -> row.matches("Org\\d 0 0% 0/1")));
        assertEquals("West 33 33% 1/3", rows.get(9));
    }

    @Test
    void thePendingCardListsTheUsersOpenTasksLateOnesFirstByStart() {
        List<String> rows = new ArrayList<>();
        // Each row prints entry id, org name, task status and the late flag.
        for (DynamicObject row : card(2).getModel().getEntryEntity("entryentity")) {
            rows.add(row.get("id") + " " + row.getDynamicObject("org").getString("name") + " " + row.get("taskstatus")
                    + " " + row.get("isdelay"));
        }
        // 13014 starts in 2099 and is left out
        assertEquals(List.of("13021 West a 1", "13012 South b 1", "13022 West d 0"), rows);
    }

    @Test
    void thePendingCardRefreshesOnlyStatusesWhileTheOpenTasksStayTheSame() {
        // The same view is kept across both refreshes to show that its rows are updated in place.
        FormView pending = card(2);
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'b', fendtime = '2024-11-30 18:00:00' "
                + "WHERE fentryid = 13022");
        home.itemClick("toolbarap", "bar_refresh");
        // 13022 moves to status b with an end time: the grid is marked refreshed, and row 2 gets
        // the new status and a cleared late flag without moving.
        assertEquals(Map.of("refreshed", true), pending.getClientUpdates().get("entryentity"));
        assertEquals("b", pending.getModel().getValue("taskstatus", 2));
        assertEquals("0", pending.getModel().getValue("isdelay", 2));

        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c' WHERE fentryid = 13021");
        home.itemClick("toolbarap", "bar_refresh");
        // Status c takes 13021 out of the open tasks, so the list shrinks to two and 13012 moves
        // to the top, still late.
        assertEquals(2, pending.getModel().getEntryRowCount("entryentity"));
        assertEquals(13012L, pending.getModel().getValue("id", 0));
        assertEquals("1", pending.getModel().getValue("isdelay", 1));
    }

    @Test
    void thePendingCardShowsADaysTasksAgainAfterADayWithNoFlowEndingThemAtMidnight() {
        // Entry 13041's end offset is set before switching to the day check, so the flow on the
        // 15th is read with it.
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET fenddaytime = 86400 WHERE fentryid = 13041");
        home.setValue("checkmethod", "day_check", -1);
        home.setValue("date", date(2024, 11, 15), -1);
        // The 16th has no flow, which empties the list; going back to the 15th must fill it again
        // rather than keep the empty result.
        home.setValue("date", date(2024, 11, 16), -1);
        assertEquals(0, card(2).getModel().getEntryRowCount("entryentity"));
        home.setValue("date", date(2024, 11, 15), -1);
        assertEquals(1, card(2).getModel().getEntryRowCount("entryentity"));
        // a full day of seconds ends the task at midnight of the next day
        assertEquals(date(2024, 11, 16), card(2).getModel().getValue("endtime", 0));
    }
}
