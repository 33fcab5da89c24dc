/*
 * Stand-in for the host platform's service dispatch: a call to a service of another application
 * (by cloud, app, service and method). The stand-in knows the services of its own stand-in
 * applications only: the general ledger's close check (app "gl", service "GlService").
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.stub.GlCloseCheck;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        if ("gl".equals(appId) && "GlService".equals(serviceName)) {
            return (T) GlCloseCheck.invoke(methodName, (Map<String, Object>) params[0]);
        }
        throw new IllegalArgumentException("no service " + appId + "." + serviceName + "." + methodName);
    }
}
