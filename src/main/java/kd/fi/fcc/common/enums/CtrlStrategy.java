/*
 * The control strategies of base data: shared globally, shared within a scope, or assigned
 * org by org.
 */
package kd.fi.fcc.common.enums;

/**
 * 基础资料控制策略
 */
public enum CtrlStrategy {
    global_share("global_share"),
    scope_share("scope_share"),
    frzz_assign("frzz_assign");

    private final String value;

    CtrlStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
