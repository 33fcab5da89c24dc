/*
 * The background job of a plan copy, dispatched by the plan list once the copied plan's form has
 * handed its data back. It saves the copied plan ("model", the form's serialized entity) as a new
 * plan, copies the source plan's ("sourcePk") own org structure, and copies the source's flows of
 * its latest flow date to the new plan's flow date as unconfirmed flows whose tasks have not
 * started. When the user answered Yes to the copy confirm ("afterCopyConfirm"), each copied task's
 * executor is taken again from its planned executors. Tasks whose checkout task no longer exists
 * and flows whose org is no longer an enabled leaf org of the plan's view are left out; the
 * messages saying so are left in the app cache under the job's task id for the list to show.
 */
package kd.fi.fcc.business.task;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;

/**
 * 结账计划复制后台任务
 */
public class CopyCheckoutPlanTask extends AbstractTask {

    /**
     * Entity numbers of the plan, of a plan's flow on one flow date, and of a plan's own org
     * structure rows; every load and new object below uses one of them.
     */
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_ORG_STRUCTURE = "fcc_org_structure";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The value is read through toString, so a number or a string both parse; a missing
        // "sourcePk" throws before anything is saved.
        long sourcePk = Long.parseLong(params.get("sourcePk").toString());
        // 是否按人员管理更新执行人：复制确认框选“是”
        boolean updateExecutor = String.valueOf(MessageBoxResult.Yes.getValue()).equals(params.get("afterCopyConfirm"));

        // 保存复制的计划
        DcJsonSerializer serializer = new DcJsonSerializer(new DynamicObjectSerializationBinder(
                BusinessDataServiceHelper.newDynamicObject(FCC_CHECKOUT_PLAN).getDynamicObjectType()));
        // The form's serialized entity is rebuilt against the plan type, so its fields carry over
        // as the user edited them.
        DynamicObject plan = (DynamicObject) serializer.deserializeFromString((String) params.get("model"), null);
        // The id is cleared to 0 so the saved plan does not keep the id carried in the form's
        // data, and the status is reset to A.
        plan.set("id", 0L);
        plan.set("planstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // Read after the save, which gives the plan its id; the structure rows and flows below all
        // point at this id.
        long planId = (long) plan.getPkValue();

        // 复制计划的组织架构
        List<DynamicObject> structures = new ArrayList<>();
        // Each structure row of the source plan becomes a new row pointed at the new plan, so the
        // view lookup further down finds the copied view.
        for (DynamicObject source : BusinessDataServiceHelper.load(FCC_ORG_STRUCTURE, "id", new QFilter[]{new QFilter("plan", "=", sourcePk)})) {
            DynamicObject structure = copyOf(source, BusinessDataServiceHelper.newDynamicObject(FCC_ORG_STRUCTURE));
            structure.set("plan", planId);
            structures.add(structure);
        }
        SaveServiceHelper.save(structures.toArray(new DynamicObject[0]));

        // A source plan with no flows stops the job here, after the plan and structure are saved
        // and without any cache message.
        Date sourceDate = FccUtil.getLatestFlowDate(sourcePk);
        if (sourceDate == null) {
            return;
        }
        // A month-end plan's flows land on its month, a day-end plan's on its start date, and any
        // other cycle keeps the source date.
        Date flowDate = CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method")) ? plan.getDate("month")
                : CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method")) ? plan.getDate("startdate") : sourceDate;
        // Months between the first days of both months: a source in March and a target in May give
        // 2, whatever the days; no target date gives 0.
        long months = flowDate == null ? 0 : ChronoUnit.MONTHS.between(toLocal(sourceDate).withDayOfMonth(1), toLocal(flowDate).withDayOfMonth(1));
        List<Long> leafOrgs = CheckOutViewUtil.getAllLeaveOrgs(CheckOutViewUtil.getView(planId));

        int deletedTasks = 0;
        List<String> leftOrgs = new ArrayList<>();
        DynamicObject[] sourceFlows = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "id",
                new QFilter[]{new QFilter("plan", "=", sourcePk), new QFilter("flowdate", "=", sourceDate)});
        for (DynamicObject sourceFlow : sourceFlows) {
            // A flow whose org is not an enabled leaf of the new plan's view is dropped whole,
            // tasks included, and its org name is reported.
            if (!leafOrgs.contains(sourceFlow.getLong("org.id"))) {
                leftOrgs.add(sourceFlow.getString("org.name"));
                continue;
            }
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(FCC_CHECKOUT_FLOW_DETAIL);
            flow.set("plan", planId);
            flow.set("org", sourceFlow.getLong("org.id"));
            flow.set("flowdate", flowDate);
            flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
            DynamicObjectCollection tasks = flow.getDynamicObjectCollection("taskentry");
            List<Long> sourceTaskIds = new ArrayList<>();
            for (DynamicObject sourceTask : sourceFlow.getDynamicObjectCollection("taskentry")) {
                // A row whose checkout task is gone is counted for the message and gets no new
                // row.
                if (sourceTask.getDynamicObject("tasknumber") == null) {
                    deletedTasks++;
                    continue;
                }
                DynamicObject task = copyOf(sourceTask, tasks.addNew());
                task.set("taskstatus", TaskStatusEnum.NOT_START.getType());
                task.set("truestarttime", null);
                task.set("trueendtime", null);
                // Planned times move by the month shift; LocalDateTime.plusMonths clamps to the
                // month's last day, so the 31st plus one month can become the 30th.
                task.set("starttime", plusMonths(sourceTask.getDate("starttime"), months));
                task.set("endtime", plusMonths(sourceTask.getDate("endtime"), months));
                DynamicObjectCollection planExecutors = sourceTask.getDynamicObjectCollection("planexecutiontor");
                planExecutors.forEach(user -> task.getDynamicObjectCollection("planexecutiontor").addNew()
                        .set("fbasedataid", user.getLong("fbasedataid_id")));
                if (updateExecutor) {
                    // With the confirm answered Yes, the executor becomes the first planned
                    // executor, or none when there is none.
                    task.set("executor", planExecutors.isEmpty() ? null : planExecutors.get(0).getLong("fbasedataid_id"));
                }
                // Only copied rows add a source id, so source ids and new rows share their index.
                sourceTaskIds.add(sourceTask.getLong("id"));
            }
            flow.set("tasknum", tasks.size());
            // The first save gives the new rows their ids, which the parent mapping needs.
            SaveServiceHelper.save(new DynamicObject[]{flow});
            // 上级任务指向复制后的任务行
            Map<Long, Long> newTaskIds = new HashMap<>();
            for (int i = 0; i < tasks.size(); i++) {
                newTaskIds.put(sourceTaskIds.get(i), tasks.get(i).getLong("id"));
            }
            // Parents are mapped from source to new row ids; a parent that was not copied, or
            // none, becomes 0, then the flow is saved again.
            tasks.forEach(task -> task.set("pid", newTaskIds.getOrDefault(task.getLong("pid"), 0L)));
            SaveServiceHelper.save(new DynamicObject[]{flow});
        }

        IAppCache cache = AppCache.get("fcc");
        if (deletedTasks > 0) {
            // The list reads both messages under the job's task id; nothing is written when
            // nothing was left out.
            cache.put("CopyCheckoutPlanTask_deleteTaskMessage" + getTaskId(), String.format(ResManager.loadKDString(
                    "%d个结账任务已不存在，未复制。", "CopyCheckoutPlanTask_0", "fi-fcc-business", new Object[0]), deletedTasks));
        }
        if (!leftOrgs.isEmpty()) {
            cache.put("CopyCheckoutPlanTask_changeViewMessage" + getTaskId(), String.format(ResManager.loadKDString(
                    "%s已不是组织视图中启用的末级组织，未复制其结账流程。", "CopyCheckoutPlanTask_1", "fi-fcc-business", new Object[0]),
                    String.join("、", leftOrgs)));
        }
    }

    /**
     * 复制普通字段的值（不含id、分录）
     */
    private static DynamicObject copyOf(DynamicObject source, DynamicObject target) {
        // Collections, id and seq are skipped, so entries and the primary key are left for the
        // caller to set.
        target.getDynamicObjectType().getProperties().stream()
                .filter(p -> !p.isCollection() && !"id".equals(p.getName()) && !"seq".equals(p.getName()))
                .forEach(p -> target.set(p.getName(), source.get(p.getName())));
        return target;
    }

    private static LocalDateTime toLocal(Date date) {
        // Dates are read and written in the system default zone, so month shifts follow local
        // calendar months.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    private static Date plusMonths(Date date, long months) {
        // A null planned time stays null.
        return date == null ? null : Date.from(toLocal(date).plusMonths(months).atZone(ZoneId.systemDefault()).toInstant());
    }
}
