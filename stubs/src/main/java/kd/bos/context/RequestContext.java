/*
 * Stand-in for the host platform's request context: the current user and organisation, set by
 * the start or a test.
 */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
        return user == null ? null : user.getString("name");
    }
}
