/*
 * Stand-in for the host platform's button.
 */
package kd.bos.form.control;

public class Button extends Control {
}
