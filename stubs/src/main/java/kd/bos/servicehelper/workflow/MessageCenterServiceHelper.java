/*
 * Stand-in for the host platform's message center: the messages sent are kept in order, for the
 * start and the tests to read.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }

    /** The messages sent so far. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
