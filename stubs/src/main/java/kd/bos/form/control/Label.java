/*
 * Stand-in for the host platform's label: its text is kept in the control's state.
 */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        getState().put("text", text);
    }
}
