/*
 * Stand-in for the finance base code's context helper: the current user from the request context.
 */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
