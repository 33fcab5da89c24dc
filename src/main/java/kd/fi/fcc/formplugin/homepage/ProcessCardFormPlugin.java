/*
 * Fills the finance workbench's progress card with counts and percentages for the current user's
 * tasks and for the plan's leaf orgs. A task is counted when it is not a task set and the user is
 * its executor or a planned executor; it is done when its status equals the DONE type. Leaf orgs
 * with a non-empty status are counted, and those whose status text contains the localized
 * "completed late" or "closed" words count as done. Each ratio is rounded to a whole percent and
 * shown on a bar and its percent label.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * 进度卡片
 */
public class ProcessCardFormPlugin extends AbstractFormPlugin {
    /**
     * Key under which this card's page id is put into the parent view's page cache when the card
     * is created.
     */
    private static final String PROCESS_CARD = "fcc_apphome_process_card";
    private static final String LAB_DONE_TASK = "label_done_task";
    private static final String LAB_ALL_TASK = "label_all_task";
    private static final String LAB_DONE_ORG = "label_done_org";
    private static final String LAB_ALL_ORG = "label_all_org";
    private static final String TASK_PROCESS = "done_task_process";
    private static final String ORG_PROCESS = "done_org_process";
    private static final String TASK_PROCESS_PERCENT = "done_task_process_percent";
    private static final String ORG_PROCESS_PERCENT = "done_org_process_percent";
    private static final String EXECUTOR = "executor";
    private static final String PlanExecutionTor = "planexecutiontor";
    private static final String TASKTYPE = "tasknumber.tasktype";
    private static final String TASKSTATUS = "taskstatus";
    /**
     * Task type value that marks a task set; such tasks are left out of both task counts.
     */
    private static final String TASKSET = "1";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String pageId = this.getView().getPageId();
        this.getView().getParentView().getPageCache().put(PROCESS_CARD, pageId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Label label_done_task = this.getView().getControl(LAB_DONE_TASK);
        Label label_all_task = this.getView().getControl(LAB_ALL_TASK);
        Label label_done_org = this.getView().getControl(LAB_DONE_ORG);
        Label label_all_org = this.getView().getControl(LAB_ALL_ORG);
        ProgressBar task_process = this.getView().getControl(TASK_PROCESS);
        ProgressBar org_process = this.getView().getControl(ORG_PROCESS);
        ProgressBar task_process_percent = this.getView().getControl(TASK_PROCESS_PERCENT);
        ProgressBar org_process_percent = this.getView().getControl(ORG_PROCESS_PERCENT);
        IFormView parentView = this.getView().getParentView();
        //获取工作台查询条件
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
        // Without a plan, the labels and the percent bars are set to zero and nothing is queried.
        if (null == checkoutPlan) {
            label_done_task.setText("0");
            label_all_task.setText("0");
            label_done_org.setText("0");
            label_all_org.setText("0");
            task_process_percent.setPercent(0, "0%");
            org_process_percent.setPercent(0, "0%");
            return;
        }
        //获取所有核算单位的核算情况
        Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
        if (checkoutFlows.isEmpty()) {
            label_done_task.setText("0");
            label_all_task.setText("0");
            label_done_org.setText("0");
            label_all_org.setText("0");
            task_process_percent.setPercent(0, "0%");
            org_process_percent.setPercent(0, "0%");
            return;
        }
        //核算任务数
        int done_task_count = 0;
        int all_task_count = 0;
        //核算单位数
        int done_org_count = 0;
        int all_org_count = 0;
        //核算任务数
        for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
            DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
            DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
            // Stringified so it can match the string ids collected from the executor and planned
            // executor fields.
            String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
            for (DynamicObject checkDetail : checkDetails) {
                Set<String> userIds = new HashSet<>();
                DynamicObject taskUser = checkDetail.getDynamicObject(EXECUTOR);
                if (taskUser != null) {
                    userIds.add(taskUser.getString("id"));
                }
                DynamicObjectCollection planExecutionTors = checkDetail.getDynamicObjectCollection(PlanExecutionTor);
                for (DynamicObject planExecutionTor : planExecutionTors) {
                    DynamicObject user = planExecutionTor.getDynamicObject("fbasedataid");
                    if (user != null) {
                        userIds.add(user.getString("id"));
                    }
                }
                String taskType = checkDetail.getString(TASKTYPE);
                String taskStatus = checkDetail.getString(TASKSTATUS);
                //非任务集类型的任务，并且处理人为当前用户
                if (!TASKSET.equals(taskType) && userIds.contains(currentUserId)) {
                    all_task_count += 1;
                    if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                        done_task_count += 1;
                    }
                }
            }
        }
        //核算单位数
        List<Long> allLeafOrgId = WorkBenchFormUtils.getAllLeafOrgId(checkoutPlan.getLong("id"));
        Map<String, String> orgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, allLeafOrgId, "fcc_workbench_person", this.getView().getParentView());
        for (Map.Entry<String, String> orgToStatusEntry : orgToStatus.entrySet()) {
            String status = orgToStatusEntry.getValue();
            // Orgs with an empty status are left out of both org counts.
            if (StringUtils.isNotEmpty(status)) {
                all_org_count += 1;
                if (status.contains(ResManager.loadKDString("延期完成", "ProcessCardFormPlugin_0", "fi-fcc-formplugin", new Object[0])) || status.contains(ResManager.loadKDString("已结账", "ProcessCardFormPlugin_1", "fi-fcc-formplugin", new Object[0]))) {
                    done_org_count += 1;
                }
            }
        }
        label_done_task.setText(String.valueOf(done_task_count));
        label_all_task.setText(String.valueOf(all_task_count));
        label_done_org.setText(String.valueOf(done_org_count));
        label_all_org.setText(String.valueOf(all_org_count));
        // Example: 3 done of 8 gives 37.5, which rounds to 38 and shows as "38%".
        double taskpercent = ((double) done_task_count / all_task_count) * 100;
        int roundedTaskPercent = (int) Math.round(taskpercent);
        // The same rounded value goes to the plain bar and to the bar carrying the percent text.
        task_process.setPercent(roundedTaskPercent);
        task_process_percent.setPercent(roundedTaskPercent, roundedTaskPercent + "%");
        // Example: 2 of 3 orgs done gives 66.67, which rounds to 67.
        double orgpercent = ((double) done_org_count / all_org_count) * 100;
        int roundedOrgPercent = (int) Math.round(orgpercent);
        org_process.setPercent(roundedOrgPercent);
        org_process_percent.setPercent(roundedOrgPercent, roundedOrgPercent + "%");
    }
}
