/*
 * Stand-in for the host platform's bar/line chart: its axes, bar series and other series; refresh
 * marks it sent to the client.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class HistogramChart extends Chart {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();

    public void setShowTitle(boolean showTitle) {
        getState().put("showTitle", showTitle);
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxes.add(new Axis(name, type));
        getState().put("xAxis", xAxes);
        return xAxes.get(xAxes.size() - 1);
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxes.add(new Axis(name, type));
        getState().put("yAxis", yAxes);
        return yAxes.get(yAxes.size() - 1);
    }

    public BarSeries createSeries(String name) {
        return addSeries(new BarSeries(name));
    }

    public void refresh() {
        getState().put("refreshed", true);
    }
}
