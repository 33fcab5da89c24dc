/*
 * Stand-in for the host platform's label metadata: the label shows its name as its text.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private boolean clickable;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    protected Control newControl() {
        Label label = new Label();
        if (getName() != null) {
            label.setText(getName().getLocaleValue());
        }
        return label;
    }
}
