/*
 * Stand-in for the host platform's user field editor: a basedata field editor.
 */
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
