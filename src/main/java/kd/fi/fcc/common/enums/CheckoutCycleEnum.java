/*
 * The close cycles of a plan or task: day end (D), month end (M) and year end (Y).
 */
package kd.fi.fcc.common.enums;

/**
 * 结账周期：D 日结，M 月结，Y 年结
 */
public enum CheckoutCycleEnum {
    DAY_END("D"),
    MONTH_END("M"),
    YEAR_END("Y");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
