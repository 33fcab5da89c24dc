/*
 * Stand-in for the host platform's chart control: its legend options and series, kept in its
 * state for the start and the tests to read; the stand-in draws nothing.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public abstract class Chart extends Control {
    private final Map<String, Object> legend = new LinkedHashMap<>();
    private final List<Series> series = new ArrayList<>();

    public void setShowLegend(boolean showLegend) {
        getState().put("showLegend", showLegend);
    }

    public void setLegendPropValue(String name, Object value) {
        legend.put(name, value);
        getState().put("legend", legend);
    }

    public PieSeries createPieSeries(String name) {
        return addSeries(new PieSeries(name));
    }

    protected <T extends Series> T addSeries(T one) {
        series.add(one);
        getState().put("series", series);
        return one;
    }
}
