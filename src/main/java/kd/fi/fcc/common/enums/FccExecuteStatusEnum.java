/*
 * The result of a program task's service that counts as passed (c).
 */
package kd.fi.fcc.common.enums;

/**
 * 程序任务执行结果：c 通过
 */
public enum FccExecuteStatusEnum {
    PASS("c");

    private final String type;

    FccExecuteStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
