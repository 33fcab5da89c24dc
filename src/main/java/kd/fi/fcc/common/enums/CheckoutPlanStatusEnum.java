/*
 * The states of a close plan that the workbenches and cards read: released (B) and partly
 * released (E).
 */
package kd.fi.fcc.common.enums;

/**
 * 结账计划状态：B 已发布，E 部分发布
 */
public enum CheckoutPlanStatusEnum {
    RELEASE("B"),
    PARTRELEASE("E");

    private final String type;

    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
