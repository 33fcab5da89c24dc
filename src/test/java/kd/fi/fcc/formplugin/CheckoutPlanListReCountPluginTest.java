/*
 * Tests the tblrecount action of the plan list. The action recomputes a released plan's flow
 * counters in t_fcc_checkflow_detail and the per-flow counters in t_fcc_checkflow_det_num. Setup
 * selects list row 1 and writes 9 into flow 8001's success and warn counts, so a recount visibly
 * overwrites them and a refused one leaves them in place. The counts helper renders each row of a
 * query as "key:a/b/c".
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

/** The recount of a plan's released flows. */
class CheckoutPlanListReCountPluginTest {
    private ListView list;

    @BeforeEach
    void open() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
        list = CheckoutPlanListPluginTest.open("fcc_checkout_plan", Map.of());
        // Row 1 is the plan whose flows 8001 and 8002 are checked below.
        list.selectRows(1);
        Store.execute("UPDATE t_fcc_checkflow_detail SET fsuccessnum = 9, fwarnnum = 9 WHERE fid = 8001");
    }

    private static String counts(String sql) {
        return DB.query(DBRoute.of("fi"), sql, rs -> {
            StringBuilder out = new StringBuilder();
            while (rs.next()) {
                // Column 1 is read as a long and columns 2 to 4 as ints, giving for example
                // "8001:1/1/0". Rows are joined with spaces and the trailing space is trimmed.
                out.append(rs.getLong(1)).append(':').append(rs.getInt(2)).append('/').append(rs.getInt(3)).append('/').append(rs.getInt(4)).append(' ');
            }
            return out.toString().trim();
        });
    }

    @Test
    void theReleasedFlowsTasksAreCountedLeavingOutTaskSets() {
        list.itemClick("toolbarap", "tblrecount");
        assertEquals(List.of("success: 当前结账计划下的结账流程已重新计算。"), list.getNotifications());
        // flow 8001: done (GL), failed (FA), a running set and a running task; 8002 is not released
        assertEquals("8001:1/1/0 8002:0/0/0", counts(
                "SELECT fid, fsuccessnum, ffailednum, fwarnnum FROM t_fcc_checkflow_detail WHERE fid IN (8001, 8002) ORDER BY fid"));
        // In det_num the rows are keyed by fbizsystemtype: 8001 counts one success and 8002 one
        // failure.
        assertEquals("8001:1/0/0 8002:0/1/0", counts(
                "SELECT fbizsystemtype, fbizsuccessnum, fbizfailednum, fbizwarnnum FROM t_fcc_checkflow_det_num"
                + " WHERE fbizsystemtype IN (8001, 8002) ORDER BY fbizsystemtype"));
    }

    @Test
    void aPlanBeingRecountedOrNoSelectionIsRefused() {
        // Holding the fcc_8001 lock makes the recount refuse. Unlocking in finally releases the
        // lock even if the click throws.
        DLock lock = DLock.create("fcc_8001", "key");
        lock.tryLock();
        try {
            list.itemClick("toolbarap", "tblrecount");
        } finally {
            lock.unlock();
        }
        list.selectRows();
        list.itemClick("toolbarap", "tblrecount");
        assertEquals(List.of("tip: 当前结账计划正在重新计算。", "tip: 请选择要执行的数据。"), list.getNotifications());
        // Neither refused call wrote anything: the seeded 9s stand, and det_num stays at zero.
        assertEquals("8001:9/1/9", counts("SELECT fid, fsuccessnum, ffailednum, fwarnnum FROM t_fcc_checkflow_detail WHERE fid = 8001"));
        assertEquals("8001:0/0/0 8002:0/0/0", counts(
                "SELECT fbizsystemtype, fbizsuccessnum, fbizfailednum, fbizwarnnum FROM t_fcc_checkflow_det_num"
                + " WHERE fbizsystemtype IN (8001, 8002) ORDER BY fbizsystemtype"));
    }
}
