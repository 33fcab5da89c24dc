/*
 * Stand-in for the host platform's list of another tenant's bills: the stand-in has one tenant and
 * one account, so the list shows the bills of this one.
 */
package kd.bos.list;

public class CtsyListShowParameter extends ListShowParameter {
    private final String tenantId;
    private final String accountId;

    public CtsyListShowParameter(String tenantId, String accountId, String formId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        setBillFormId(formId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
