/*
 * Stand-in for the host platform's event before an operation runs; a plugin may cancel it.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Why an earlier step cancelled the operation, or null. */
    public String getCancelMessage() {
        return cancelMessage;
    }
}
