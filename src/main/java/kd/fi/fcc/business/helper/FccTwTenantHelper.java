/*
 * Builds the address of a bill list in a twin tenant, for the business-object links of program
 * tasks.
 */
package kd.fi.fcc.business.helper;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * 孪生租户
 */
public class FccTwTenantHelper {
    /**
     * 孪生租户中单据列表的链接：租户的地址取自设置 fcc.tenant.租户id.url，未设置时为 null
     */
    public static String getTenantUrl(String tenantId, String accountId, String formId, Set<Long> billIds) {
        String baseUrl = System.getProperty("fcc.tenant." + tenantId + ".url");
        if (baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }
        String ids = billIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
        return baseUrl + "?accountId=" + accountId + "&formId=" + formId + "&pkIds=" + ids;
    }
}
