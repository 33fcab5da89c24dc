/*
 * Stand-in for the host platform's dropdown field editor: the items it offers, kept in its state.
 */
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        getState().put("comboItems", items.toString());
    }
}
