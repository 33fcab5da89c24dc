/*
 * Lists failed tasks for one business system and one user, given as the custom parameters
 * "biztype" and "name". It searches every checkout-flow detail of the plan selected in the parent
 * view. For each task entry it collects the executor's name and the planned executors' names. A
 * task matches when its business system name equals biztype, the name set contains name, and its
 * status is FAILED. Each match appends an entry row, and setCheckFields copies the task into it.
 * getFields serves both as the load projection and as the copy list, so what is loaded and what is
 * copied stay in step.
 */
package kd.fi.fcc.formplugin.supervisory;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;

/**
 * 失败数据列表
 *
 */
public class FailedTaskFormPlugin extends AbstractFormPlugin {
    private static final String CHECKOUT_PLAN = "checkout_plan";
    private static final String ENTRY = "entryentity";
    private static final String DELAYSTATUS = "isdelay";
    private static final String TASKSTATUS = "taskstatus";
    private static final String PLANENDTIME = "endtime";

    private static final String TRUEENDTIME = "trueendtime";
    private static final String CHECKOUTFLOW_ID = "checkoutflowid";
    private static final String PID = "pid";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Unless both parameters are present, the entry stays empty.
        if (customParams.containsKey("name") && customParams.containsKey("biztype")){
            String name = (String) customParams.get("name");
            String biztype = (String) customParams.get("biztype");
            // The plan comes from the parent view's model, and details are matched by the plan's
            // number.
            DynamicObject plan = (DynamicObject) this.getView().getParentView().getModel().getValue(CHECKOUT_PLAN);
            QFilter planFilter = new QFilter("plan.number", QCP.equals, plan.get("number"));
            DynamicObject[] checkOuts = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                    String.join(",", getFields()), new QFilter[]{planFilter});
            if (null != checkOuts && checkOuts.length > 0){
                // row counts the rows created so far, so it equals the index of the row just
                // appended as long as the entry starts with no rows.
                int row = 0;
                for (DynamicObject checkOut : checkOuts){
                    DynamicObjectCollection tasks = checkOut.getDynamicObjectCollection("taskentry");
                    for (DynamicObject task : tasks){
                        // A set, so an executor who is also a planned executor is held once.
                        Set<String> userNames = new HashSet<>();
                        String task_biztype = task.getString("tasknumber.bizsystem.name");
                        String executorName = task.getString("executor.name");
                        if (StringUtils.isNotEmpty(executorName)){
                            userNames.add(executorName);
                        }

                        DynamicObjectCollection planExecutionTors = task.getDynamicObjectCollection("planexecutiontor");

                        for (DynamicObject planExecutionTor : planExecutionTors){
                            // Each multi-select entry holds its user in fbasedataid; entries
                            // without a user are skipped.
                            DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                            if (user != null){
                                userNames.add(user.getString("name"));
                            }
                        }

                        String task_status = task.getString("taskstatus");
                        // Matching is on display names, not ids, for both the business system and
                        // the user.
                        if (task_biztype.equals(biztype) && userNames.contains(name) && task_status.equals(TaskStatusEnum.FAILED.getType())){
                            this.getModel().createNewEntryRow(ENTRY);
                            setCheckFields(task, row, checkOut.getLong("id"));
                            row++;
                        }
                    }
                }
            }
        }

    }

    /**
     * 设置checkout字段值
     *
     * @param task
     * @param row
     * @param checkOutId
     */
    private void setCheckFields(DynamicObject task, int row, Long checkOutId){
        // 区分字段值设置
        List<String> fields = getFields();
        // Each field path such as "taskentry.endtime" is cut to its last segment, "endtime", which
        // names both the task property read and the entry column written.
        for (String field : fields){
            // These two columns come from the parent detail's id and the task's pid rather than
            // from the field list.
            this.getModel().setValue(CHECKOUTFLOW_ID, checkOutId, row);
            this.getModel().setValue(PID, task.getLong(PID), row);
            // 这几个字段另行赋值
            if (field.equals("id") || field.equals("taskentry.pid") || field.equals("org")) {
                continue;
            }
            field = field.substring(field.lastIndexOf('.') + 1);
            // The day-time fields are loaded but never copied into the entry.
            if ("startdaytime".equals(field) || "enddaytime".equals(field)){
                continue;
            }
            // The stored isdelay value is not copied; it is recomputed from the task's times as
            // DELAY or NORMAL.
            if ("isdelay".equals(field)) {
                String isDelay = checkIsDelay(task) ? DelayStatusEnum.DELAY.getType() : DelayStatusEnum.NORMAL.getType();
                this.getModel().setValue(field, isDelay, row);
                continue;
            }
            this.getModel().setValue(field, task.get(field), row);
        }
    }

    /**
     * 根据任务判断是否延迟，超过预期时间的任务算延迟
     * @param task
     * @return
     */
    public static boolean checkIsDelay(DynamicObject task) {
        Date trueEndtime = task.getDate(TRUEENDTIME);
        Date currentDate = new Date();
        // A DONE task with a true end time is judged at that time; any other task is judged
        // against the current time.
        if (task.getString(TASKSTATUS).equals(TaskStatusEnum.DONE.getType()) && trueEndtime != null) {
            currentDate = trueEndtime;
        }
        Date planEndTime = task.getDate(PLANENDTIME);
        if (null != planEndTime) {
            // For example, a plan end of 10:00 with a task done at 11:00 is delayed, while an
            // unfinished task checked at 09:00 is not. A task with no plan end time is never
            // delayed.
            return planEndTime.before(currentDate);
        }

        return false;
    }

    private List<String> getFields() {
        // Adding a path here both loads it and copies it into the entry column named by its last
        // segment, so such a column must exist unless setCheckFields skips it.
        List<String> fields = new ArrayList<>(17);
        fields.add("id");

        fields.add("taskentry.id");
        fields.add("taskentry.pid");

        fields.add("taskentry.eorg");
        fields.add("taskentry.ebizorg");

        fields.add("taskentry.type");
        fields.add("taskentry.bizbooktype");

        fields.add("taskentry.isdelay");
        fields.add("taskentry.tasknumber");
        fields.add("taskentry.taskstatus");

        fields.add("taskentry.starttime");
        fields.add("taskentry.endtime");
        fields.add("taskentry.startdaytime");
        fields.add("taskentry.enddaytime");
        fields.add("taskentry.trueendtime");

        fields.add("taskentry.checkoutexplain");

        fields.add("taskentry.executor");
        fields.add("taskentry.planexecutiontor");
        return fields;
    }

}
