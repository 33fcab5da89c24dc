/*
 * Stand-in for the host platform's answer to which orgs basedata is assigned to: by data id, the
 * org ids.
 */
package kd.bos.entity.basedata;

import java.util.List;
import java.util.Map;

public class AssignQueryResponse {
    private final boolean success;
    private final Map<Long, List<Long>> data;

    public AssignQueryResponse(boolean success, Map<Long, List<Long>> data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<Long, List<Long>> getData() {
        return data;
    }
}
