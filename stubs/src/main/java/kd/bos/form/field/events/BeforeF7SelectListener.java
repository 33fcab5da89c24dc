/*
 * Stand-in for the host platform's listener of a basedata field's F7 picker.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
