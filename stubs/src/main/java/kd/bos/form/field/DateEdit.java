/*
 * Stand-in for the host platform's date field editor: the latest date it offers, kept in its state.
 */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

public class DateEdit extends Control {
    public void setMaxDate(Date maxDate) {
        getState().put("maxDate", maxDate);
    }
}
