package kd.fi.fcc.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

/** Which checkout plan the supervisory pages show: the page's, the app's, else the latest month-end plan. */
class SupervisoryUtilTest {
    private final IAppCache appCache = AppCache.get("fi_fcc_supervison");

    @BeforeEach
    void seed() {
        Store.reset();
        // the plan key of user 1
        RequestContext.get().setCurrUserId(1L);
        appCache.remove("planId1");
        // 14901 is the latest month-end plan not after now that is released (D); the others are
        // later but in the future, not released, or not month-end
        LocalDate today = LocalDate.now();
        Store.execute("INSERT INTO t_fcc_checkout_plan (fid, fmethod, fmonth, fplanstatus) VALUES "
                + "(14901, 'M', ?, 'D'), (14902, 'M', ?, 'B'), (14903, 'M', ?, 'A'), (14904, 'D', ?, 'B')",
                Date.valueOf(today.minusDays(2)), Date.valueOf(today.plusDays(30)), Date.valueOf(today.minusDays(1)),
                Date.valueOf(today.minusDays(1)));
    }

    private static Object plan(FormView view) {
        DynamicObject plan = SupervisoryUtil.getCloseMonthPlan(view);
        return plan == null ? null : plan.getPkValue();
    }

    @Test
    void thePageCacheComesFirstThenTheAppCacheThenTheLatestMonthEndPlan() {
        FormView view = FormView.open("fcc_supervisory_dataoverview");
        assertEquals(14901L, plan(view));
        // an unset (0) or vanished plan in the app cache falls through
        appCache.put("planId1", 0L);
        assertEquals(14901L, plan(view));
        appCache.put("planId1", 99999L);
        assertEquals(14901L, plan(null));
        appCache.put("planId1", 14001L);
        assertEquals(14001L, plan(view));
        view.getPageCache().put("planId", "1");
        assertEquals(1L, plan(view));
        Store.execute("DELETE FROM t_fcc_checkout_plan");
        assertNull(plan(view));
    }
}
