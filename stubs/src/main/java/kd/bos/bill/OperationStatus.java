/*
 * Stand-in for the host platform's status of an opened form: new, edit or view.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
