/*
 * Tests program task execution and task transfer on the person and org workbenches. Each workbench
 * is opened for month December 2026 and for a day that decides whether its tasks count as today's.
 * Execute is checked for its selection rules, the predecessor check, the batch confirmation and
 * the need for a released plan. runDepreciation runs task row 2 and packs the notifications, grid
 * statuses, the stored entry 22 and flow 2's counters into one string, so each run is checked in a
 * single assertion. Every test runs as user 1 on a reset store.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/**
 * Program tasks on the workbench of sample plan 1: the depreciation run (entry 22, row 2) waits for
 * the close-ledger task (entry 21, row 1); South's run (entry 12) is done.
 */
class ProgramTaskDispatchFormPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open(String formId, LocalDate date) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The month is the first day, as a java.util.Date. The day is local midnight in the system
        // zone.
        parameter.setCustomParam("month", new Date(java.sql.Date.valueOf("2026-12-01").getTime()));
        parameter.setCustomParam("date", Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        return FormView.open(parameter, null);
    }

    @Test
    void transferOpensTheTransferBillOfTheUsersTasksOnlyForToday() {
        // Today's transfer opens fcc_task_transfer in a main new tab, with user 1 as transferor
        // and plan 1. Yesterday's is refused, and no form opens.
        FormView today = open("fcc_workbench_person", LocalDate.now());
        today.invokeOperation("tasktransfer");
        FormShowParameter bill = today.getChildren().get(0).getFormShowParameter();
        assertEquals("fcc_task_transfer", bill.getFormId());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        assertEquals(1L, (Object) bill.getCustomParam("transferor"));
        assertEquals(1L, (Object) bill.getCustomParam("plan"));

        FormView yesterday = open("fcc_workbench_person", LocalDate.now().minusDays(1));
        yesterday.invokeOperation("tasktransfer");
        assertEquals(List.of("tip: 仅允许转交当天的结账任务。"), yesterday.getNotifications());
        assertTrue(yesterday.getChildren().isEmpty());
    }

    @Test
    void executeNeedsAReleasedPlanAValidSelectionAndFinishedPredecessors() {
        FormView view = open("fcc_workbench_org", LocalDate.now());
        // The calls are made with no selection, then row 3 (not a program task), then row 1
        // (already done), then row 4. Index 4 appears as row 5 in the tip, because the message
        // counts rows from 1.
        view.itemClick("toolbarap", "execute");
        view.selectRows("treeentryentity", 3);
        view.itemClick("toolbarap", "execute");
        view.selectRows("treeentryentity", 1);
        view.itemClick("toolbarap", "execute");
        view.selectRows("treeentryentity", 4);
        view.itemClick("toolbarap", "execute");
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 程序任务才能执行。",
                "tip: 已完成的程序任务不执行，如需再次执行，请先重置任务状态。",
                "tip: 第5行：结账任务“Run depreciation”的前置任务未完成，不允许执行。\n"), view.getNotifications());
        // several rows ask first, with the blocked row named
        view.selectRows("treeentryentity", 3, 4);
        view.itemClick("toolbarap", "execute");
        assertTrue(view.screen().contains("confirm: 第5行：结账任务“Run depreciation”的前置任务未完成，不允许执行。\n"
                + "只有不是“已完成”状态的程序任务才能执行。选中的2条任务将执行0条，确定要执行吗？"));

        // With plans 1 and 12001 set back to status A, execute stops with the tip that no released
        // plan exists.
        Store.execute("UPDATE t_fcc_checkout_plan SET fplanstatus = 'A' WHERE fid IN (1, 12001)");
        FormView draft = open("fcc_workbench_org", LocalDate.now());
        draft.selectRows("treeentryentity", 4);
        draft.itemClick("toolbarap", "execute");
        assertTrue(draft.getNotifications().get(0).contains("不存在“已发布”的结账计划"));
    }

    private static String flowNumbers() {
        DynamicObject flow = QueryServiceHelper.queryOne("fcc_checkout_flow_detail", "successnum,failednum,warnnum",
                new QFilter[]{new QFilter("id", "=", 2L)});
        return flow.getInt("successnum") + "/" + flow.getInt("failednum") + "/" + flow.getInt("warnnum");
    }

    private static String runDepreciation() {
        FormView view = open("fcc_workbench_person", LocalDate.now());
        view.selectRows("treeentryentity", 2);
        view.itemClick("toolbarap", "execute");
        DynamicObject task = QueryServiceHelper.queryOne("fcc_checkout_flow_detail",
                "taskentry.taskstatus,taskentry.trueendtime,taskentry.executor",
                new QFilter[]{new QFilter("taskentry.id", "=", 22L)});
        // The order of fields is: messages, the grid status of row 2, the stored status of entry
        // 22, whether trueendtime is set, the executor, the grid status of row 0, and flow 2's
        // success/failed/warn counts.
        return String.join(" ", view.getNotifications()) + " " + view.getModel().getValue("taskstatus", 2) + " "
                + task.getString("taskentry.taskstatus") + " " + (task.get("taskentry.trueendtime") != null) + " "
                + task.getLong("taskentry.executor") + " " + view.getModel().getValue("taskstatus", 0) + " " + flowNumbers();
    }

    @Test
    void aProgramTaskRunsItsServiceWhoseAnswerReachesTheGridTheDatabaseTheLogAndTheCounters() {
        // Entry 21 is marked done with start and end times, so the depreciation run's predecessor
        // is finished.
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c', ftruestarttime = '2026-12-02 09:00:00',"
                + " ftrueendtime = '2026-12-02 10:00:00' WHERE fentryid = 21");
        // West has a voucher not yet posted: the close check fails and the log names the voucher
        assertEquals("message: 任务执行成功0个，失败1个，提示0个。 d d false 1 d 0/1/0", runDepreciation());
        // The execution log, keyed by checkflowdetail 22, records status d and voucher 11002 of
        // gl_voucher.
        DynamicObject log = BusinessDataServiceHelper.load("fcc_execute_task_log", "taskstatus,entryentity",
                new QFilter[]{new QFilter("checkflowdetail", "=", 22L)})[0];
        assertEquals("d", log.getString("taskstatus"));
        assertEquals("gl_voucher", log.getDynamicObjectCollection("entryentity").get(0).getString("formid_tag"));
        assertEquals("[11002]", log.getDynamicObjectCollection("entryentity").get(0).getString("ids_tag"));

        Store.execute("DELETE FROM t_gl_voucher");
        // With no vouchers at all, the run ends as a warning: e everywhere and counters 0/0/1.
        assertEquals("message: 任务执行成功0个，失败0个，提示1个。 e e false 1 e 0/0/1", runDepreciation());
        // One voucher of org 103, period 2026-12, status C, lets the check pass.
        Store.execute("INSERT INTO t_gl_voucher (fid, forgid, fperiod, fstatus) VALUES (1, 103, '2026-12', 'C')");
        // once passed, the task and so its set are done
        assertEquals("message: 任务执行成功1个，失败0个，提示0个。 c c true 1 c 1/0/0", runDepreciation());
    }

    @Test
    void aRunEndsWithItsSummaryWhenThePageHasNoPredecessorMapCached() {
        Store.execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c' WHERE fentryid = 21");
        FormView view = open("fcc_workbench_person", LocalDate.now());
        // The taskToPretasks entry is removed from the page cache first. The run still ends with
        // its summary, and with voucher 11002 still stored it fails as above.
        view.getPageCache().remove("taskToPretasks");
        view.selectRows("treeentryentity", 2);
        view.itemClick("toolbarap", "execute");
        assertEquals(List.of("message: 任务执行成功0个，失败1个，提示0个。"), view.getNotifications());
    }
}
