/*
 * Stand-in for the host platform's label: its text and tooltip, kept in its state.
 */
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Label extends Control {
    public void setText(String text) {
        getState().put("text", text);
    }

    public void addTips(Tips tips) {
        getState().put("tips", String.valueOf(tips.getContent()));
    }
}
