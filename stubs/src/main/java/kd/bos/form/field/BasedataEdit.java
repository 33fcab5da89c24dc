/*
 * Stand-in for the host platform's basedata field editor: its F7 picker tells the listeners
 * before it opens, so that they may filter or cancel it. A click on the field opens it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** A click on the field opens its F7 picker. */
    @Override
    public void click() {
        ((FormView) view).f7(key, -1);
    }
}
