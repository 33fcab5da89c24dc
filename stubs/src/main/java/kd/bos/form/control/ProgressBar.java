/*
 * Stand-in for the host platform's progress bar: the percent that plugins set on it.
 */
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void setPercent(int percent) {
        getState().put("percent", percent);
    }
}
