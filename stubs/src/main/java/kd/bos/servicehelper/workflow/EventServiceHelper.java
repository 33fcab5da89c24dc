/*
 * Stand-in for the host platform's event service: it publishes a business event to the event's
 * subscribers. No subscriber is registered in the stand-in, so a published event reaches nobody.
 */
package kd.bos.servicehelper.workflow;

public final class EventServiceHelper {
    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String data) {
    }
}
