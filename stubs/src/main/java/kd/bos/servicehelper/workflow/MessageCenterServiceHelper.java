/*
 * Stand-in for the host platform's message center: a message sent is a row of msg_message (its
 * texts in the current language, its receivers), for the start and the tests to read.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msg_message");
        row.set("title", String.valueOf(message.getMessageTitle()));
        row.set("content", String.valueOf(message.getMessageContent()));
        row.set("tag", String.valueOf(message.getMessageTag()));
        row.set("sender", message.getSenderId());
        row.set("entitynumber", message.getEntityNumber());
        row.set("type", message.getType());
        row.set("notifytype", message.getNotifyType());
        row.set("contenturl", message.getContentUrl());
        message.getUserIds().forEach(userId -> row.getDynamicObjectCollection("receivers").addNew().set("fbasedataid", userId));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }
}
