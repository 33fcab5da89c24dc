/*
 * Handles two buttons that expand or collapse the tree entry grid "treeentryentity": with no rows
 * selected the whole tree is switched, otherwise only the selected rows change.
 */
package kd.fi.fcc.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WorkbenchTplClickPlugin extends AbstractFormPlugin {
    private static final String EXPAND_BTN = "expand_button";
    private static final String COLLAPSE_BTN = "collapse_button";

    /**
     * The plugin itself is the click listener for both buttons, so both clicks arrive in click
     * below.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册展开按钮点击事件
        Button expandBtn = this.getView().getControl(EXPAND_BTN);
        expandBtn.addClickListener(this);

        //注册收缩按钮点击事件
        Button collapseBtn = this.getView().getControl(COLLAPSE_BTN);
        collapseBtn.addClickListener(this);
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        TreeEntryGrid grid = this.getView().getControl("treeentryentity");
        int[] rows = grid.getSelectRows();

        // The two key checks are independent; a control with another key matches neither and does
        // nothing.
        if (EXPAND_BTN.equals(control.getKey())) {
            if (rows.length == 0) {
                // 全部展开
                grid.setCollapse(false);
            } else {
                // 展开选中的单据行
                grid.expand(rows);
            }
        }
        if (COLLAPSE_BTN.equals(control.getKey())) {
            if (rows.length == 0) {
                // 全部收起
                grid.setCollapse(true);
            } else {
                // 收起选中的单据行
                grid.collapse(rows);
            }
        }
    }
}
