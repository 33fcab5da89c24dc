/*
 * The background job that runs program tasks, dispatched by the workbench with the row maps of
 * the selected tasks ("dynamicObjects"). For each row it calls, through the host's service
 * dispatch, the service of each integration point that the task's service rows name, with the
 * row's org, business org, book type and period. The worst answer decides the row: any failure
 * fails it, else any warning warns it, else it passes. The outcome is written to the task entry
 * (status, actual start and, when passed, end time, executor) and to an execution log with the
 * bills that the failing or warning services name. The job's data is the result JSON that the
 * workbench reads back: the row numbers by outcome and their start and end times.
 */
package kd.fi.fcc.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.FccExecuteStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.view.model.ProgramReturnResultData;

/**
 * 程序任务执行后台任务
 */
public class ProgramTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        ProgramReturnResultData result = new ProgramReturnResultData();
        for (Map<String, Object> row : (List<Map<String, Object>>) params.get("dynamicObjects")) {
            int rowNum = ((Number) row.get("rowNum")).intValue();
            Date startTime = new Date();
            List<Map<String, Object>> answers = new ArrayList<>();
            String status = runServices(row, answers);
            Date endTime = new Date();
            writeOutcome(row, status, startTime, endTime, requestContext.getCurrUserId(), answers);
            Map<String, Object> times = new HashMap<>(2);
            times.put("startTime", startTime);
            if (FccExecuteStatusEnum.PASS.getType().equals(status)) {
                times.put("endTime", endTime);
                result.getSuccessRows().add(rowNum);
            } else if (TaskStatusEnum.WARN.getType().equals(status)) {
                result.getWarnRows().add(rowNum);
            } else {
                result.getFailedRows().add(rowNum);
            }
            result.getDateMap().put(rowNum, times);
        }
        setData(JSON.toJSONString(result));
    }

    /**
     * 依次调用任务的各集成服务，返回最差的结果：有失败为失败，有提示为提示，否则通过；任务没有服务时为失败
     */
    private String runServices(Map<String, Object> row, List<Map<String, Object>> answers) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(row.get("taskId"), "fcc_checkout_task");
        String status = TaskStatusEnum.FAILED.getType();
        for (DynamicObject serviceRow : task.getDynamicObjectCollection("entryentity")) {
            DynamicObject service = serviceRow.getDynamicObject("service");
            if (service == null) {
                continue;
            }
            Map<String, Object> answer;
            try {
                answer = DispatchServiceHelper.invokeBizService(service.getString("bizcloud.number"),
                        service.getString("bizapp.number"), service.getString("serviceinterface"),
                        service.getString("servicemethod"), row);
            } catch (RuntimeException e) {
                answer = new HashMap<>(2);
                answer.put("status", TaskStatusEnum.FAILED.getType());
                answer.put("message", e.getMessage());
            }
            answers.add(answer);
            String answerStatus = (String) answer.get("status");
            if (answers.size() == 1 || TaskStatusEnum.FAILED.getType().equals(answerStatus)
                    || TaskStatusEnum.WARN.getType().equals(answerStatus) && !TaskStatusEnum.FAILED.getType().equals(status)) {
                status = answerStatus;
            }
        }
        return status;
    }

    /**
     * 写入任务分录的执行结果（已有实际开始时间时保留，通过时写实际完成时间）及执行日志
     */
    private void writeOutcome(Map<String, Object> row, String status, Date startTime, Date endTime, long userId,
            List<Map<String, Object>> answers) {
        Object entryId = row.get("entryId");
        DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?,"
                        + " ftruestarttime = COALESCE(ftruestarttime, ?), ftrueendtime = ?, fexecutorid = ? WHERE fentryid = ?",
                status, startTime, FccExecuteStatusEnum.PASS.getType().equals(status) ? endTime : null, userId, entryId);
        DynamicObject flow = BusinessDataServiceHelper.loadSingle("fcc_checkout_flow_detail", "plan",
                new QFilter[]{new QFilter("id", "=", row.get("checkoutflowid"))});
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fcc_execute_task_log");
        log.set("checkoutplan", flow.get("plan"));
        log.set("checkflowdetail", entryId);
        log.set("taskstatus", status);
        for (Map<String, Object> answer : answers) {
            if (answer.get("formid") != null) {
                DynamicObject bills = log.getDynamicObjectCollection("entryentity").addNew();
                bills.set("formid_tag", answer.get("formid"));
                bills.set("ids_tag", JSON.toJSONString(answer.get("ids")));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
