/*
 * Stand-in for the host platform's list of another tenant's bills: the stand-in has one tenant and
 * one account, so the list shows the bills of this one.
 */
package kd.bos.list;

public class CtsyListShowParameter extends ListShowParameter {
    public CtsyListShowParameter(String tenantId, String accountId, String formId) {
        setBillFormId(formId);
    }
}
