/*
 * Stand-in for the host platform's pie series: its slices, radius and centre.
 */
package kd.bos.form.chart;

import java.util.List;

public class PieSeries extends Series {
    public PieSeries(String name) {
        super(name);
    }

    public void setData(ItemValue[] data) {
        setPropValue("data", List.of(data));
    }

    public void setRadius(String inner, String outer) {
        setPropValue("radius", List.of(inner, outer));
    }

    public void setCenter(String x, String y) {
        setPropValue("center", List.of(x, y));
    }
}
