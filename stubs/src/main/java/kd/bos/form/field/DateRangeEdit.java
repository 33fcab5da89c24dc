/*
 * Stand-in for the host platform's date range field editor: the earliest day it offers.
 */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {
    public void setMinDate(Date minDate) {
        getState().put("minDate", minDate);
    }
}
