/*
 * Stand-in for the host platform's tab container: the tab page the user selected (none before the
 * first selection, which shows the first page) and the listeners that hear a selection. Its
 * tabs are each a control keyed by the page it shows: the stand-in's main window holds one
 * application, the main window itself, in its "tabap"; that application's "_submaintab_" holds
 * the pages open in main tabs.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a tab page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        getState().put("current", tabKey);
        for (TabSelectListener listener : tabSelectListeners) {
            listener.tabSelected(new TabSelectEvent(this));
        }
    }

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
