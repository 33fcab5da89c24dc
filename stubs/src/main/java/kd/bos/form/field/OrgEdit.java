/*
 * Stand-in for the host platform's org field editor: a basedata field editor.
 */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
