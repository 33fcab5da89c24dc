/*
 * Stand-in for the host platform's session manager: the stand-in has one session, whose views are
 * the open views of the process.
 */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormView.findView(pageId);
    }
}
