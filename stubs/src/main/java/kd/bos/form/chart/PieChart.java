/*
 * Stand-in for the host platform's pie chart: a chart with a tooltip.
 */
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieChart extends Chart {
    private final Map<String, Object> tooltip = new LinkedHashMap<>();

    public void setShowTooltip(boolean showTooltip) {
        getState().put("showTooltip", showTooltip);
    }

    public void addTooltip(String name, Object value) {
        tooltip.put(name, value);
        getState().put("tooltip", tooltip);
    }
}
