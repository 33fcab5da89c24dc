/*
 * Date helpers of the close plans: whether a date is today, and a plan's latest flow date.
 */
package kd.fi.fcc.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账公共方法
 */
public class FccUtil {
    /**
     * 日期是否为今天
     */
    public static boolean today(Date date) {
        return date != null
                && LocalDate.now().equals(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * 结账计划最近一期结账流程的日期，没有流程时为 null
     */
    public static Date getLatestFlowDate(long planId) {
        DynamicObjectCollection flows = QueryServiceHelper.query("fcc_checkout_flow_detail", "flowdate",
                new QFilter[]{new QFilter("plan", "=", planId), new QFilter("flowdate", "is not null", null)},
                "flowdate desc");
        return flows.isEmpty() ? null : flows.get(0).getDate("flowdate");
    }
}
