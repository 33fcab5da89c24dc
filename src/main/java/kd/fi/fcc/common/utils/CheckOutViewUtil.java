/*
 * The org view of a close plan (the one its org structure names, else the default view), its
 * leaf orgs and its orgs by id as text.
 */
package kd.fi.fcc.common.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountingSysUtil;

/**
 * 结账方案的组织视图：方案的组织结构（fcc_org_structure）指定的视图，未指定时为系统默认视图
 */
public class CheckOutViewUtil {

    /**
     * 方案的组织视图id，方案未指定视图时（如方案id为0）取系统默认视图
     */
    public static long getView(long planId) {
        DynamicObject structure = QueryServiceHelper.queryOne("fcc_org_structure", "view",
                new QFilter("plan", "=", planId).and("view", "!=", 0L).toArray());
        return structure == null ? getDefaultView() : structure.getLong("view");
    }

    public static long getDefaultView() {
        return AccountingSysUtil.getDefaultViewSchemaInfoId();
    }

    /**
     * 视图下启用的末级组织id
     */
    public static List<Long> getAllLeaveOrgs(long viewId) {
        return AccountingSysUtil.getAllOrgByViewId(viewId, new QFilter("isleaf", "=", "1"), false).keySet()
                .stream().map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * 方案组织视图下的组织，以组织id为键
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(long planId, QFilter filter, boolean includeDisable) {
        return AccountingSysUtil.getAllOrgByViewId(getView(planId), filter, includeDisable);
    }
}
