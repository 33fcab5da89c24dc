/*
 * The keys of the form operations that the plugins check for: save and modify.
 */
package kd.fi.fcc.common.enums;

/**
 * 表单操作
 */
public enum OperationEnum {
    SAVE("save"),
    MODIFY("modify");

    private final String type;

    OperationEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
