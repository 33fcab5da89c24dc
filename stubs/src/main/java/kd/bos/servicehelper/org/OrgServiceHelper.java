/*
 * Stand-in for the host platform's org service: the orgs below given orgs in an org view, read
 * from the org structure (bos_org_structure) by long number.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** The orgs below the orgs in the view (and the orgs themselves when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        QFilter viewFilter = new QFilter("view", "=", viewId);
        for (DynamicObject top : QueryServiceHelper.query("bos_org_structure", "org,longnumber",
                new QFilter[]{viewFilter, new QFilter("org", "in", orgIds)})) {
            if (includeSelf) {
                result.add(top.getLong("org"));
            }
            for (DynamicObject sub : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[]{viewFilter,
                    new QFilter("longnumber", "like", top.getString("longnumber") + "!%")})) {
                result.add(sub.getLong("org"));
            }
        }
        return result;
    }

    /** The orgs below the org in the default view of the view type. */
    public static List<Long> getOrgAllSubIds(Long orgId, String viewType, boolean includeSelf) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                new QFilter("treetype", "=", viewType).and("isdefault", "=", true).toArray());
        return view == null ? new ArrayList<>() : getAllSubordinateOrgs(view.getLong("id"), List.of(orgId), includeSelf);
    }
}
