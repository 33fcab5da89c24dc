/*
 * Stand-in for the host platform's bar series: its values, bar width and colour.
 */
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.List;

public class BarSeries extends Series {
    public BarSeries(String name) {
        super(name);
    }

    public void setData(BigDecimal[] data) {
        setPropValue("data", List.of(data));
    }

    public void setBarWidth(String barWidth) {
        setPropValue("barWidth", barWidth);
    }

    public void setColor(String color) {
        setPropValue("color", color);
    }
}
