/*
 * Stand-in for the host platform's progress bar: its percent and the text it shows, kept in its
 * state.
 */
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void setPercent(int percent) {
        getState().put("percent", percent);
    }

    public void setPercent(int percent, String text) {
        setPercent(percent);
        getState().put("text", text);
    }
}
