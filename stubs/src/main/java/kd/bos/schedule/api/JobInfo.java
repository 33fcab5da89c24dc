/*
 * Stand-in for the host platform's background job: the task class to run and its parameters.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** The stand-in has one app, one language and one user, and runs every job at once. */
    public void setAppId(String appId) {
    }

    public void setName(String name) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setRunByLang(Lang lang) {
    }
}
