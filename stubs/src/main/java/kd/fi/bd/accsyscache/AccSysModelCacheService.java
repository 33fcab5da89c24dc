/*
 * Stand-in for the finance base code's accounting-system model cache. The stand-in reads every
 * org view straight from the database and caches nothing, so there is nothing to clear.
 */
package kd.fi.bd.accsyscache;

public class AccSysModelCacheService {
    public void clear() {
    }
}
