/*
 * Stand-in for the host platform's label control: the text it shows.
 */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        getState().put("text", text);
    }
}
