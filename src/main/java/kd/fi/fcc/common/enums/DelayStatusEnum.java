/*
 * Whether a task is late: on time (0) or late (1).
 */
package kd.fi.fcc.common.enums;

/**
 * 任务延期状态：0 正常，1 延期
 */
public enum DelayStatusEnum {
    NORMAL("0"),
    DELAY("1");

    private final String type;

    DelayStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
