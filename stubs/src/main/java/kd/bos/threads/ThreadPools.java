/*
 * Stand-in for the host platform's thread pools. The stand-in has one request at a time, so a task
 * runs at once, on the caller's thread, with the caller's request context.
 */
package kd.bos.threads;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
