/*
 * The kinds of a close task, with their names: task set (1), program task (2) and manual
 * task (3).
 */
package kd.fi.fcc.common.enums;

/**
 * 任务类型：1 任务集，2 程序任务，3 手工任务
 */
public enum TaskTypeEnum {
    TASK_SET("1", "任务集"),
    PROGRAM_TASK("2", "程序任务"),
    MANUAL_TASKS("3", "手工任务");

    private final String type;
    private final String name;

    TaskTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
