/*
 * Stand-in for the host platform's message box answers.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel;

    /** The answer's code: Yes 6, No 7, OK 1, Cancel 2. */
    public int getValue() {
        return new int[]{6, 7, 1, 2}[ordinal()];
    }
}
