/*
 * Stand-in for the host platform's system parameter service: an application's yes/no parameters,
 * read from the plain table of bos_app_param, the org's own row first, then the app-wide one
 * (no org); null when neither is there.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("name", "=", name);
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query("bos_app_param", "org,value", new QFilter[]{filter})) {
            if (row.getLong("org") == param.getOrgId() || found == null && row.getLong("org") == 0L) {
                found = row;
            }
        }
        return found == null ? null : found.getBoolean("value");
    }
}
