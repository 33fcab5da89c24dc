/*
 * Stand-in for the host platform's base of a job's task class: it runs with the request context
 * and the job's parameters, and may leave data (text) for the form that dispatched it.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private String data;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public String getData() {
        return data;
    }

    protected void setData(String data) {
        this.data = data;
    }

    private String taskId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
