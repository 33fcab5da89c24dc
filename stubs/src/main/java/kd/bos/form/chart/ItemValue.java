/*
 * Stand-in for the host platform's chart item: a named value with its colour.
 */
package kd.bos.form.chart;

import java.math.BigDecimal;

public class ItemValue {
    private final String name;
    private final BigDecimal value;
    private final String color;

    public ItemValue(String name, BigDecimal value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    @Override
    public String toString() {
        return name + "=" + value + " " + color;
    }
}
