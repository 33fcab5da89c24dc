/*
 * Stand-in for the host platform's base data service: the filter of the base data that an org may
 * use, which here is what the org itself or the root org created; the control view of basedata
 * (the default org view) and the orgs that basedata is assigned to, read from the plain table of
 * bos_basedata_assign.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("createorg", "=", OrgUnitServiceHelper.getRootOrgId());
    }

    public static DynamicObject getCtrlview(String entity) {
        return QueryServiceHelper.queryOne("bos_org_viewschema", "id,treetype",
                new QFilter("isdefault", "=", true).toArray());
    }

    public static AssignQueryResponse assignQueryByData(List<Long> ids, String entity, long createOrgId, String appId) {
        Map<Long, List<Long>> orgs = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_basedata_assign", "data,org",
                new QFilter("entity", "=", entity).and("data", "in", ids).toArray())) {
            orgs.computeIfAbsent(row.getLong("data"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        return new AssignQueryResponse(true, orgs);
    }
}
