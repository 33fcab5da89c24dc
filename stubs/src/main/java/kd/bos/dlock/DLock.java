/*
 * Stand-in for the host platform's distributed lock: one process here, so a lock is a name held
 * in a shared set until it is unlocked.
 */
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name, String description) {
        return new DLock(name);
    }

    /** The stand-in has one way of locking. */
    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return HELD.add(name);
    }

    public void unlock() {
        HELD.remove(name);
    }
}
