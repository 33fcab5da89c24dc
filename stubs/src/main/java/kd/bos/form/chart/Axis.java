/*
 * Stand-in for the host platform's chart axis: kept as a series is, by name and options (its type,
 * categories, position and the rest).
 */
package kd.bos.form.chart;

import java.util.List;

public class Axis extends Series {
    public Axis(String name, AxisType type) {
        super(name);
        setPropValue("type", type);
    }

    public void setCategorys(List<String> categorys) {
        setPropValue("data", categorys);
    }

    public void setPosition(Position position) {
        setPropValue("position", position);
    }
}
