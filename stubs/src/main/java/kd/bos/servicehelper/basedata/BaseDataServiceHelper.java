/*
 * Stand-in for the host platform's base data service: the filter of the base data that an org may
 * use, which here is what the org itself or the root org created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("createorg", "=", OrgUnitServiceHelper.getRootOrgId());
    }
}
