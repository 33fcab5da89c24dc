/*
 * Stand-in for the host platform's org unit service: the top org of the default org view.
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountingSysUtil;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        QFilter filter = new QFilter("view", "=", AccountingSysUtil.getDefaultViewSchemaInfoId()).and("parent", "=", 0L);
        DynamicObject root = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[]{filter});
        return root == null ? 0L : root.getLong("org");
    }
}
