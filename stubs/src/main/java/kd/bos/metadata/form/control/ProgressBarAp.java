/*
 * Stand-in for the host platform's progress bar metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.metadata.form.ControlAp;

public class ProgressBarAp extends ControlAp {
    @Override
    protected Control newControl() {
        return new ProgressBar();
    }
}
