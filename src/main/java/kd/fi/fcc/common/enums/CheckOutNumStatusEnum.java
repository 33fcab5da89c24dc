/*
 * The counters of a close flow's tasks that a marking or a reset moves: done, failed and warned.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账流程的任务计数：成功数、失败数、警告数
 */
public enum CheckOutNumStatusEnum {
    SUCCESS_NUM,
    FAIL_NUM,
    WARN_NUM
}
