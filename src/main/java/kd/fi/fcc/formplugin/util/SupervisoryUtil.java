/*
 * Resolves which checkout plan to use, trying three sources in order and returning the first hit.
 * First comes the planId in the view's page cache, then the current user's planId in the
 * fi_fcc_supervison app cache. Last comes the month-end plan with the latest month that is not
 * after now and whose status is B, D or E. Every lookup loads fcc_checkout_plan with the same
 * fields sorted by month descending and takes the first value.
 */
package kd.fi.fcc.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;

/**
 * @Description 工具类
 */
public class SupervisoryUtil {

    /**
     * The fi_fcc_supervison app-cache key of the current user's plan id: each user keeps the plan
     * of its own monitoring pages.
     */
    public static String getPlanIdKey() {
        return "planId" + RequestContext.get().getCurrUserId();
    }

    /**
     * 获取检查方案：优先取页面缓存、应用缓存中的方案，否则取最近的月末期间的检查方案
     * @return 检查方案
     */
    public static DynamicObject getCloseMonthPlan(IFormView view) {
        // A null view skips the page cache and goes straight to the app cache.
        if(null != view){
            String planIdStr = view.getPageCache().get("planId");
            // An empty page cache value falls through to the app cache. A value that is not
            // numeric makes Long.valueOf throw.
            if(StringUtils.isNotEmpty(planIdStr)) {
                Long planId = Long.valueOf(planIdStr);
                QFilter qFilter = new QFilter("id", "=", planId);
                Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(
                        "fcc_checkout_plan", "id,number,name,method,month,planstatus", new QFilter[]{qFilter}, "month desc");
                // Filtering by id gives at most one row. If that plan no longer loads, the method
                // falls back to the app cache instead of failing.
                List<DynamicObject> values = new ArrayList<>(plans.values());
                if (values.size() > 0) {
                    return values.get(0);
                }
            }
        }

        IAppCache appCache = AppCache.get("fi_fcc_supervison");
        Long planId = appCache.get(getPlanIdKey(), Long.class);
        // A planId of 0 counts as unset, the same as a missing one.
        if(null!= planId && planId.longValue() != 0){
            QFilter qFilter = new QFilter("id", "=", planId);
            Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(
                    "fcc_checkout_plan", "id,number,name,method,month,planstatus", new QFilter[]{qFilter}, "month desc");
            List<DynamicObject> values = new ArrayList<>(plans.values());
            if (values.size() > 0) {
                return values.get(0);
            }
        }
        // Plans dated in the future are excluded by comparing month with the current time.
        QFilter qFilter = new QFilter("month", "<=", new Date());
        qFilter.and("planstatus", "in", new String[]{"B", "D", "E"});
        qFilter.and("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan",
                "id,number,name,method,month,planstatus", new QFilter[]{qFilter}, "month desc");
        List<DynamicObject> values = new ArrayList<>(plans.values());
        // With the month-descending sort, the first value is the most recent eligible month-end
        // plan.
        if (values.size() > 0) {
            return values.get(0);
        }
        // Null is returned only when all three sources give nothing, so callers must handle a
        // missing plan.
        return null;
    }
}
