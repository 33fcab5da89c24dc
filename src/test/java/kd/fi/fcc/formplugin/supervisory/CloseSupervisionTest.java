/*
 * Tests the close-monitoring page on sample plan 14001, the data overview form that shows the same
 * counts, and the forms its clicks open. The plan comes from an app cache entry per user, keyed
 * planId plus the user id. Opening a page reads it into the checkout_plan field and the page
 * cache; refresh and plan switching write it back, and closing the last page removes it. Overview
 * counts, task-status labels and ring, the per-system bar chart and the executor failure list are
 * read from control states and the entry grid, and each drill-down through the show parameters of
 * the last child view.
 */
package kd.fi.fcc.formplugin.supervisory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Series;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/**
 * The close-monitoring page fcc_supervisory on sample plan 14001 (South closed; West released with
 * three failures; North-1 not released), its parts and drill-downs, and the data overview form.
 */
class CloseSupervisionTest {
    /**
     * Shared by every test and page instance, so what a test writes here is what the pages read.
     */
    private final IAppCache appCache = AppCache.get("fi_fcc_supervison");

    @BeforeEach
    void seed() {
        Store.reset();
        // user 1 has picked plan 14001
        RequestContext.get().setCurrUserId(1L);
        appCache.put("planId1", 14001L);
    }

    /**
     * Returns one named property of a control's state map, such as text or percent.
     */
    private static Object state(FormView view, String key, String name) {
        Control control = view.getControl(key);
        return control.getState().get(name);
    }

    @SuppressWarnings("unchecked")
    private static List<Series> series(FormView view, String chart) {
        // Unchecked cast: the series property holds the chart's Series list.
        return (List<Series>) state(view, chart, "series");
    }

    /** Closed and unfinished org counts, closed ratio, total tasks and the task completion bar. */
    private static List<Object> overview(FormView view) {
        return List.of(state(view, "closeorgnum", "text"), state(view, "notcloseorgnum", "text"),
                state(view, "closeorgrate", "text"), state(view, "totaltasknum", "text"),
                state(view, "taskrate", "percent"));
    }

    private static FormView lastChild(FormView view) {
        // Each drill-down appends a child view, so the latest one is last.
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private static Set<Long> ids(Object values) {
        // Converts the numbers to Long and drops their order, so the check holds whatever numeric
        // type the parameter carries.
        return ((Collection<?>) values).stream().map(v -> ((Number) v).longValue()).collect(Collectors.toSet());
    }

    @Test
    void thePageShowsItsPlanAndRefreshPassesItThroughTheAppCache() {
        FormView view = FormView.open("fcc_supervisory");
        assertEquals("November close", state(view, "planname_label", "text"));
        assertEquals(LocalDate.now().toString(), state(view, "date_label", "text"));
        assertTrue(((String) state(view, "time_label", "text")).matches("\\d\\d:\\d\\d"));
        // The plan id lands both in the model field and, as a string, in the page cache.
        assertEquals(14001L, ((DynamicObject) view.getModel().getValue("checkout_plan")).getPkValue());
        assertEquals("14001", view.getPageCache().get("planId"));

        // With the cache entry gone and flow 14002 fully done, refresh must restore the entry from
        // the page's own plan and recount, which takes the closed orgs from 1 to 2.
        appCache.remove("planId1");
        Store.execute("UPDATE t_fcc_checkflow_detail SET fsuccessnum = ftasknum WHERE fid = ?", 14002L);
        view.click("refresh_button");
        assertEquals(14001L, appCache.get("planId1", Long.class));
        assertEquals("2", state(view, "closeorgnum", "text"));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void switchingPicksAMonthEndPlanAndOpensANewPageForIt() {
        // 14002 is a month-end plan at status E, 14003 is at status A and 14004 is a daily plan;
        // the picker lists the first and leaves out the other two.
        Store.execute("INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth, fplanstatus) VALUES "
                + "(14002, 'P14002', 'October close', 'M', '2026-10-01', 'E'), "
                + "(14003, 'P14003', 'Draft', 'M', '2026-10-01', 'A'),"
                + " (14004, 'P14004', 'Daily', 'D', '2026-10-01', 'B')");
        FormView view = FormView.open("fcc_supervisory");
        view.click("checkplan_button");
        ListView picker = (ListView) lastChild(view);
        List<Object> planIds = picker.getRows().stream().map(DynamicObject::getPkValue).toList();
        assertTrue(planIds.containsAll(List.of(14001L, 14002L)) && !planIds.contains(14003L) && !planIds.contains(14004L));

        // Picking opens a new supervisory tab on 14002 and stores it as user 1's plan.
        picker.pick(planIds.indexOf(14002L));
        FormView opened = lastChild(view);
        assertEquals("fcc_supervisory", opened.getFormShowParameter().getFormId());
        assertEquals(ShowType.MainNewTabPage, opened.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("October close", state(opened, "planname_label", "text"));
        assertEquals(14002L, appCache.get("planId1", Long.class));
        // this page keeps its own plan, and the picker field is cleared again
        assertEquals(14001L, ((DynamicObject) view.getModel().getValue("checkout_plan")).getPkValue());
        assertNull(view.getModel().getValue("checkoutplan"));
        // another user's page keeps the plan that user picked
        appCache.put("planId2", 14001L);
        RequestContext.get().setCurrUserId(2L);
        assertEquals("November close", state(FormView.open("fcc_supervisory"), "planname_label", "text"));
    }

    @Test
    void theOverviewCountsLeafOrgsAndOpensTheOrgsOfACount() {
        FormView view = FormView.open("fcc_supervisory");
        // 1 closed and 2 unfinished of 3 leaf orgs gives 33.3% with one decimal; there are 9 tasks
        // in total and the task bar shows 33.
        assertEquals(List.of("1", "2", "33.3%", "9", 33), overview(view));

        // Each count opens the org workbench in month mode, filtered to the ids of the orgs it
        // counted: 103 and 104 unfinished, 102 closed.
        view.click("notcloseorgnum");
        FormShowParameter orgs = lastChild(view).getFormShowParameter();
        assertEquals("fcc_workbench_org", orgs.getFormId());
        assertEquals("month_check", orgs.getCustomParam("checkmethod"));
        // %tF formats the date parameter as year-month-day.
        assertEquals("2026-11-01", String.format("%tF", (Object) orgs.getCustomParam("month")));
        assertEquals(Set.of(103L, 104L), ids(orgs.getCustomParam("filterOrgIds")));
        view.click("closeorgnum");
        assertEquals(Set.of(102L), ids(lastChild(view).getFormShowParameter().getCustomParam("filterOrgIds")));
    }

    @Test
    void theLastSupervisoryPageToCloseClearsThePlanOfTheAppCache() {
        FormView first = FormView.open("fcc_supervisory");
        FormView second = FormView.open("fcc_supervisory");
        // the pages that other tests left open close first
        Tab pages = first.getMainView().getControl("_submaintab_");
        for (Control page : pages.getItems()) {
            FormView other = FormView.findView(page.getKey());
            String formId = other.getFormShowParameter().getFormId();
            if (other != first && other != second && "fcc_supervisory".equals(formId)) {
                other.close();
            }
        }
        // The entry is put back so the checks below start from a known value.
        appCache.put("planId1", 14001L);
        // Closing one of the two open pages leaves the entry; closing the last one removes it.
        first.close();
        assertEquals(14001L, appCache.get("planId1", Long.class));
        second.close();
        assertNull(appCache.get("planId1", Long.class));
    }

    @Test
    void theDataOverviewCountsOnlyReleasedFlows() {
        FormView view = FormView.open("fcc_supervisory_dataoverview");
        // North-1's flow is not released, so only South and West count: 1 of 2 closed is 50%,
        // while the task total and the bar match the full page.
        assertEquals(List.of("1", "1", "50%", "9", 33), overview(view));
    }

    @Test
    void aPlanWithoutFlowsCountsAsAllDone() {
        Store.execute("INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth, fplanstatus) VALUES "
                + "(14002, 'P14002', 'Empty', 'M', '2026-10-01', 'B')");
        appCache.put("planId1", 14002L);
        for (String form : new String[]{"fcc_supervisory", "fcc_supervisory_dataoverview"}) {
            // With no flows both forms show zero orgs and zero tasks, yet they treat the plan as
            // complete, with 100% and a full bar.
            assertEquals(List.of("0", "0", "100%", "0", 100), overview(FormView.open(form)));
        }
    }

    @Test
    void taskStatusesAreCountedIntoLabelsAndARingAndACountOpensItsTasks() {
        FormView view = FormView.open("fcc_supervisory");
        // The order is done, not started, doing, failed, warn.
        assertEquals(List.of("2", "1", "1", "3", "1"), List.of(state(view, "label_done_count", "text"),
                state(view, "label_notstart_count", "text"), state(view, "label_doing_count", "text"),
                state(view, "label_failed_count", "text"), state(view, "label_warn_count", "text")));
        Map<String, Object> ring = series(view, "piechartap").get(0).getProps();
        // The ring slices follow the same order, each with a label, its count and a colour.
        assertEquals("[已完成=2 #40bd6e, 未开始=1 #666666, 进行中=1 #276ff5, 失败=3 #f90d58, 提示=1 #ff991c]",
                ring.get("data").toString());
        // The ring's centre label starts with the total in the big style: 2+1+1+3+1 = 8.
        assertTrue(((Map<?, ?>) ring.get("label")).get("formatter").toString().startsWith("{big|8}"));

        view.click("label_failed_count");
        FormShowParameter tasks = lastChild(view).getFormShowParameter();
        assertEquals("fcc_workbench_org", tasks.getFormId());
        assertEquals("label_failed_data", tasks.getCustomParam("filterStatusKey"));
        assertEquals(ShowType.MainNewTabPage, tasks.getOpenStyle().getShowType());
    }

    @Test
    void taskCountRulesLeaveOutTaskSetsAndCountUnknownStatusesOnlyInTheTotal() {
        // 14013 is a task set; 14026 (not started) gets a status of no bucket
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'x' WHERE fentryid = ?", 14026L);
        FormView view = FormView.open("fcc_supervisory");
        // Not started drops to 0 while done stays 2, yet the ring total is still 8, so the unknown
        // status is counted only there.
        assertEquals("0", state(view, "label_notstart_count", "text"));
        assertEquals("2", state(view, "label_done_count", "text"));
        Map<?, ?> label = (Map<?, ?>) series(view, "piechartap").get(0).getProps().get("label");
        assertTrue(label.get("formatter").toString().startsWith("{big|8}"));
    }

    @Test
    void eachBusinessSystemGetsFiveCountBarsAndTwoRateLines() {
        FormView view = FormView.open("fcc_supervisory");
        Object xAxes = state(view, "histogramchartap", "xAxis");
        // One x-axis category for each business system, in the order the bars use.
        assertEquals(List.of("General ledger", "Fixed assets"), ((List<Series>) xAxes).get(0).getProps().get("data"));
        List<String> values = new ArrayList<>();
        // Seven series: five counts per system, then done and failed percents of each system's
        // total. Ledger has 2+0+1+2+0 = 5 tasks, so 2/5 gives 40.0 for both; assets has 1+1+0+1+1
        // = 4, giving 25.0 for both.
        for (Series one : series(view, "histogramchartap")) {
            values.add(one.getProps().get("data").toString());
        }
        // done, not started, doing, failed, warn; done and failed percents on the right axis
        assertEquals(List.of("[2, 1]", "[0, 1]", "[1, 0]", "[2, 1]", "[0, 1]", "[40.0, 25.0]", "[40.0, 25.0]"), values);
        // Only the last series' axis is checked; index 1 places it on the second y axis.
        assertEquals(1, series(view, "histogramchartap").get(6).getProps().get("yAxisIndex"));
        // The chart state is marked refreshed once its data is set.
        assertEquals(true, state(view, "histogramchartap", "refreshed"));
    }

    @Test
    void executorsWithTheMostFailuresAreListedAndALinkOpensTheirFailedTasks() {
        FormView view = FormView.open("fcc_supervisory");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Rows are pairs of executor and business system with the most failures first, so Li Lei's
        // two ledger failures lead.
        assertEquals(3, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals(List.of("Li Lei", "General ledger", 2), List.of(first.get("name"), first.get("biztype"),
                first.get("number")));

        // The biztype link of a row opens the failed-task list as a modal, passing that row's name
        // and system.
        view.hyperLinkClick("entryentity", "biztype", 0);
        FormShowParameter failed = lastChild(view).getFormShowParameter();
        assertEquals("fcc_failed_tasks", failed.getFormId());
        assertEquals(ShowType.Modal, failed.getOpenStyle().getShowType());
        assertEquals("Li Lei", failed.getCustomParam("name"));
        assertEquals("General ledger", failed.getCustomParam("biztype"));
    }

    @Test
    void onlyTheTwentyLargestExecutorAndSystemPairsAreListed() {
        // Twenty new systems, each with one failed task for user 1 on flow 14002, push the pairs
        // above twenty; the list is cut to twenty and still starts with the count of 2.
        for (long i = 0; i < 20; i++) {
            Store.execute("INSERT INTO t_fcc_bizsystem (fid, fname) VALUES (?, ?)", 14100 + i, "System " + i);
            Store.execute("INSERT INTO t_fcc_checkout_task (fid, fbizsystemid) VALUES (?, ?)", 14100 + i, 14100 + i);
            Store.execute("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftaskid, ftaskstatus,"
                    + " fexecutorid) VALUES (?, 14002, ?, ?, 'd', 1)", 14100 + i, 10 + i, 14100 + i);
        }
        FormView view = FormView.open("fcc_supervisory");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(20, rows.size());
        assertEquals(2, rows.get(0).get("number"));
    }

    @Test
    void theFailedTasksOfAUserAreTheirOwnAndThoseTheyWerePlannedFor() {
        FormView view = FormView.open("fcc_supervisory");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            // Opens one failed-task form per row, then indexes them by name/system taken from
            // their parameters.
            view.hyperLinkClick("entryentity", "biztype", i);
        }
        Map<String, FormView> byRow = new HashMap<>();
        for (FormView child : view.getChildren()) {
            byRow.put(child.getFormShowParameter().getCustomParam("name") + "/"
                    + child.getFormShowParameter().getCustomParam("biztype"), child);
        }
        // Li Lei's own failures in the ledger: one past its planned end, one not
        DynamicObjectCollection ledger = byRow.get("Li Lei/General ledger").getModel().getEntryEntity("entryentity");
        assertEquals(List.of("1", "0"), ledger.stream().map(r -> r.get("isdelay")).toList());
        assertEquals(List.of(14002L, 14002L), ledger.stream().map(r -> r.get("checkoutflowid")).toList());
        // Han Mei was planned for West's failure and executed North-1's
        DynamicObjectCollection assets = byRow.get("Han Mei/Fixed assets").getModel().getEntryEntity("entryentity");
        assertEquals(List.of(14002L, 14003L), assets.stream().map(r -> r.get("checkoutflowid")).toList());
        // On a task where Han Mei was the planned executor, the executor field shows Li Lei, who
        // ran it, and Han Mei appears in the multi-value planexecutiontor field.
        assertEquals("Li Lei", assets.get(0).getDynamicObject("executor").getString("name"));
        DynamicObject planned = assets.get(0).getDynamicObjectCollection("planexecutiontor").get(0);
        assertEquals("Han Mei", planned.getDynamicObject("fbasedataid").getString("name"));
    }
}
