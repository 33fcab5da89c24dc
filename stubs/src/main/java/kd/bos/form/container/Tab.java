/*
 * Stand-in for the host platform's tab container: its tabs, each a control keyed by the page it
 * shows. The stand-in's main window holds one application, the main window itself, in its "tabap";
 * that application's "_submaintab_" holds the pages open in main tabs.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String pageId : "tabap".equals(key) ? List.of(view.getPageId()) : FormView.getMainTabPageIds()) {
            Control item = new Control();
            item.setKey(pageId);
            item.setView(view);
            items.add(item);
        }
        return items;
    }
}
