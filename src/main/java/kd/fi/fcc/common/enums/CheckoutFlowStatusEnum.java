/*
 * The states of a close flow: not confirmed (1), confirmed (2) and released (3).
 */
package kd.fi.fcc.common.enums;

/**
 * 结账流程状态：1 未确认，2 已确认，3 已发布
 */
public enum CheckoutFlowStatusEnum {
    unconfirm("1"),
    confirm("2"),
    release("3");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
