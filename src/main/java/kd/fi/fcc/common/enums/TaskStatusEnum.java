/*
 * The states of a task on a close flow: not started (a), in progress (b), done (c), failed (d)
 * and warned (e).
 */
package kd.fi.fcc.common.enums;

/**
 * 任务状态：a 未开始，b 进行中，c 已完成，d 失败，e 警告
 */
public enum TaskStatusEnum {
    NOT_START("a"),
    DOING("b"),
    DONE("c"),
    FAILED("d"),
    WARN("e");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
