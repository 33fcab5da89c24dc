/*
 * Stand-in for the host platform's event before a list makes its columns; the stand-in's list
 * shows every field of its bill.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {
    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
