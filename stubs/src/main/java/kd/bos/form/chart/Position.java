/*
 * Stand-in for the host platform's chart axis positions.
 */
package kd.bos.form.chart;

public enum Position {
    left, right
}
