/*
 * Stand-in for the host platform's job dispatch: it runs the job's task class at once, in
 * process, and closes the progress form once the click that dispatched it has ended, so the
 * callback gets the ended task's state as the progress form returns it (map key "taskinfo", a
 * serialized TaskInfo).
 */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + job.getTaskClassname(), e);
        }
        task.setTaskId(job.getId());
        task.execute(RequestContext.get(), job.getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(job.getId());
        taskInfo.setTaskEnd(true);
        taskInfo.setData(task.getData());
        Map<String, Object> result = new HashMap<>();
        result.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack != null) {
            ((FormView) view).afterClick(() ->
                    callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), result)));
        }
    }
}
