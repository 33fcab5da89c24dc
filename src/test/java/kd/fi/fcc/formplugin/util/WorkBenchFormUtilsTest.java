/*
 * Checks the static helpers of WorkBenchFormUtils and WorkBenchTreeUtils against the sample store,
 * which is reset before each test with user 2 as the current user. The status fold and the delay
 * rule are fed values built in the test. The other helpers read or write sample tables: flow
 * counters through the rows of a person workbench, task statuses by entry id, leaf-org statuses of
 * plan 1, and the org tree visible to a user.
 */
package kd.fi.fcc.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;
import kd.bos.entity.tree.TreeNode;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;

/** The rules the workbenches rest on: task-set status, delay, flow counters, leaf-org statuses. */
class WorkBenchFormUtilsTest {
    /**
     * One hour in milliseconds, used to place planned ends just before or just after now.
     */
    private static final long HOUR = 3_600_000L;

    @BeforeEach
    void seed() {
        Store.reset();
        // The request context is one object for the whole process, so each test starts again from
        // user 2, whatever user an earlier test set.
        RequestContext.get().setCurrUserId(2L);
    }

    @Test
    void taskSetStatusFoldsTheChildStatuses() {
        // As the cases show: a list of one repeated status folds to that status; any "d" wins,
        // even over "e"; otherwise any "e" wins; a mix of "c" and "a" gives "b"; an empty list
        // gives "a".
        assertEquals("c", WorkBenchFormUtils.getTaskSetStatus(List.of("c", "c")));
        assertEquals("d", WorkBenchFormUtils.getTaskSetStatus(List.of("c", "e", "d", "a")));
        assertEquals("e", WorkBenchFormUtils.getTaskSetStatus(List.of("c", "e", "b")));
        assertEquals("b", WorkBenchFormUtils.getTaskSetStatus(List.of("c", "a")));
        assertEquals("a", WorkBenchFormUtils.getTaskSetStatus(List.of("a", "a")));
        assertEquals("a", WorkBenchFormUtils.getTaskSetStatus(new ArrayList<>()));
    }

    private static DynamicObject task(String status, Date endTime, Date trueEndTime, int endDaySeconds) {
        // A bare row of the flow detail's taskentry type, holding only the four fields the delay
        // rule reads; enddaytime is a count of seconds into the checked day.
        DynamicObjectType type = Meta.entity("fcc_checkout_flow_detail").getProperty("taskentry").getItemType();
        DynamicObject task = new DynamicObject(type);
        task.set("taskstatus", status);
        task.set("endtime", endTime);
        task.set("trueendtime", trueEndTime);
        task.set("enddaytime", endDaySeconds);
        return task;
    }

    @Test
    void aTaskIsLateWhenItEndsOrIsStillOpenAfterItsPlannedEnd() {
        Date now = new Date();
        Date past = new Date(now.getTime() - HOUR);
        Date future = new Date(now.getTime() + HOUR);
        // A task that is still open ("b") with its planned end an hour before the check time is
        // late; with the end an hour ahead it is not.
        assertTrue(WorkBenchFormUtils.checkIsDelay(task("b", past, null, 0), now, "month_check"));
        assertFalse(WorkBenchFormUtils.checkIsDelay(task("b", future, null, 0), now, "month_check"));
        // A finished task ("c") is late when its true end falls after its planned end, and on time
        // when it falls before.
        assertTrue(WorkBenchFormUtils.checkIsDelay(task("c", past, now, 0), now, "month_check"));
        assertFalse(WorkBenchFormUtils.checkIsDelay(task("c", now, past, 0), now, "month_check"));
        // a day check ends at the seconds of day on the checked date
        Date yesterday = Date.from(LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // For a day check the end is yesterday's midnight plus 3600 seconds, which is already
        // past, so the task is late even though its endtime lies in the future.
        assertTrue(WorkBenchFormUtils.checkIsDelay(task("a", future, null, 3600), yesterday, "day_check"));
        // With 0 seconds of day the same open task is not late, though its endtime is in the past:
        // for day checks endtime does not decide.
        assertFalse(WorkBenchFormUtils.checkIsDelay(task("a", past, null, 0), yesterday, "day_check"));
    }

    @Test
    void flowCountersMoveByTheRowsOfEachFlow() {
        // sample flow 1 counts 2 successes, flow 2 none
        IDataModel model = FormView.open("fcc_workbench_person").getModel();
        // The sample rows are cleared so that row indexes 0 to 2 are exactly the three rows added
        // below: flow 2, flow 2, flow 1.
        model.deleteEntryData("treeentryentity");
        for (long flowId : new long[]{2L, 2L, 1L}) {
            model.setValue("checkoutflowid", flowId, model.createNewEntryRow("treeentryentity"));
        }
        // Rows 0 and 1 both belong to flow 2, so flow 2 gains two successes: each row counts, not
        // each distinct flow.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(Set.of(0, 1), true, CheckOutNumStatusEnum.SUCCESS_NUM, model);
        // false counts down: flow 1 goes from its sample 2 successes to 1.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(Set.of(2), false, CheckOutNumStatusEnum.SUCCESS_NUM, model);
        // The warn counter of the same row moves on its own, leaving the success count just
        // lowered as it is.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(Set.of(2), true, CheckOutNumStatusEnum.WARN_NUM, model);
        // The counters are read straight from the table as "fid:success/failed/warn", in fid
        // order.
        List<String> counts = DB.query(DBRoute.of("fi"),
                "SELECT fid, fsuccessnum, ffailednum, fwarnnum FROM t_fcc_checkflow_detail WHERE fplanid = 1"
                        + " ORDER BY fid", rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + ":" + rs.getInt(2) + "/" + rs.getInt(3) + "/" + rs.getInt(4));
                    }
                    return rows;
                });
        assertEquals(List.of("1:1/0/1", "2:2/0/0", "3:0/0/0"), counts);
    }

    @Test
    void liveStatusesOfTaskEntriesAreReadBack() {
        // Entry 31 loses its status so that the null case is covered.
        DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = NULL WHERE fentryid = 31");
        // sample entries: 11 done, 21 under way, 31 without a status, 99 missing
        assertEquals(List.of(21L, 31L), WorkBenchFormUtils.getNotDoneTaskIds(List.of(11L, 21L, 31L)));
        // Set.copyOf throws on a null element, so the result must leave out 31's null status as
        // well as missing 99; only 11's "c" and 21's "b" remain.
        assertEquals(Set.of("c", "b"), Set.copyOf(WorkBenchFormUtils.getTaskStatus(Set.of(11L, 21L, 31L, 99L))));
    }

    @Test
    void eachLeafOrgOfThePlanGetsTheStatusOfItsReleasedTasks() {
        // sample flows of plan 1: South (102) all done, one late; West (103) under way, with user 2
        // a plan executor of its started task only; North-1 (104) not released
        FormView workbench = FormView.open("fcc_workbench_person");
        // The month check makes the delay rule compare against the tasks' planned end times.
        workbench.setValue("checkmethod", "month_check", -1);
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(1L, "fcc_checkout_plan");
        List<Long> leafOrgs = WorkBenchFormUtils.getAllLeafOrgId(1L);
        assertEquals(List.of(102L, 103L, 104L), leafOrgs);
        // The label 延期完成 (finished late) for South, 进行中 (in progress) for West, and an empty
        // string for North-1, which has no released task.
        assertEquals(Map.of("102", "延期完成", "103", "进行中", "104", ""),
                WorkBenchFormUtils.getAllLeafOrgToStatus(plan, leafOrgs, "fcc_workbench_person", workbench));
        // user 3 runs none of South's tasks, but the org workbench counts every task
        RequestContext.get().setCurrUserId(3L);
        // On the person workbench only the tasks the current user runs count, so South becomes
        // empty for user 3; the org workbench counts every task of the org.
        assertEquals("", WorkBenchFormUtils.getAllLeafOrgToStatus(plan, leafOrgs, "fcc_workbench_person", workbench).get("102"));
        assertEquals("延期完成", WorkBenchFormUtils.getAllLeafOrgToStatus(plan, leafOrgs, "fcc_workbench_org", workbench).get("102"));
    }

    @Test
    void theOrgTreeOfAUserWithOverAThousandOrgsKeepsToThem() {
        // Li Lei may view South and West, and 1000 more orgs outside the view: North-1 stays hidden
        DB.update(DBRoute.of("fi"), "INSERT INTO t_org_org (fid, fnumber, fname, fenable)"
                + " SELECT 100000 + X, 'X' || X, 'X', '1' FROM SYSTEM_RANGE(1, 1000)");
        // Grants user 2 each new org under the same permission item, which pushes the user's orgs
        // past a thousand.
        DB.update(DBRoute.of("fi"), "INSERT INTO t_perm_userorg (fid, fuserid, forgid, fpermitem)"
                + " SELECT 100000 + X, 2, 100000 + X, '47150e89000000ac' FROM SYSTEM_RANGE(1, 1000)");
        TreeNode root = WorkBenchTreeUtils.getTreeNode(1L, new java.util.HashMap<>(), null);
        // West, one of the user's orgs, is still in the tree despite the large grant, while
        // North-1 is left out.
        assertTrue(root.getTreeNode("103") != null);
        assertEquals(null, root.getTreeNode("104"));
    }
}
