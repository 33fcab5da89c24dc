/*
 * Stand-in for the host platform's URL service: the address of this server's web context, from the
 * setting "domain.contextUrl" (this machine when unset).
 */
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
