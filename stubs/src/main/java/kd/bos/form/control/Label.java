/*
 * Stand-in for the host platform's label: the text that plugins set on it.
 */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        getState().put("text", text);
    }
}
