/*
 * Writes a task's status, executor and end time back to its row of the close flow.
 */
package kd.fi.fcc.business.helper;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 结账任务执行明细
 */
public class CheckOutTaskHelper {
    /**
     * 写入结账流程明细任务分录的状态；执行人、完成时间为 null 时不改
     *
     * @param taskEntryId 任务分录id
     * @param status      任务状态
     * @param executorId  执行人
     * @param trueEndTime 实际完成时间
     */
    public static void writeTaskFlowStatus(Long taskEntryId, String status, Long executorId, Date trueEndTime) {
        DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ? WHERE fentryid = ?",
                status, taskEntryId);
        if (executorId != null) {
            DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET fexecutorid = ? WHERE fentryid = ?",
                    executorId, taskEntryId);
        }
        if (trueEndTime != null) {
            DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftrueendtime = ? WHERE fentryid = ?",
                    trueEndTime, taskEntryId);
        }
    }
}
