/*
 * Stand-in for the host platform's event of a click on a list cell's hyperlink: the field. A plugin
 * may cancel the bill that the link would open; the stand-in list opens none.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;

    public HyperLinkClickArgs(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCancel(boolean cancel) {
    }
}
