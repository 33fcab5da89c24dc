/*
 * Stand-in for the host platform's progress bar: its percent is kept in the control's state.
 */
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void setPercent(int percent) {
        getState().put("percent", percent);
    }
}
