/*
 * Stand-in for the host platform's org parameter: one org of an org view, with its parent and the
 * view it belongs to (duty).
 */
package kd.bos.org.model;

public class OrgParam {
    private long id;
    private long parentId;
    private String duty;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }
}
