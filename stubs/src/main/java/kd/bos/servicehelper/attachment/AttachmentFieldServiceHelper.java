/*
 * Stand-in for the host platform's attachment field service: attachments are rows of bd_attachment
 * (status B, not temporary) on the page that saved them; a bill takes over its page's attachments.
 */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public final class AttachmentFieldServiceHelper {
    private AttachmentFieldServiceHelper() {
    }

    /** Saves files (maps of name, url, size, type, description, entityNum, attKey) as attachments of the page. */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> files) {
        List<DynamicObject> attachments = new ArrayList<>(files.size());
        for (Map<String, Object> file : files) {
            DynamicObject attachment = new DynamicObject(Meta.entity("bd_attachment"));
            attachment.set("id", Store.newId());
            for (String field : new String[]{"name", "url", "type", "description"}) {
                attachment.set(field, file.get(field) == null ? null : file.get(field).toString());
            }
            attachment.set("size", file.get("size") == null ? 0L : Long.valueOf(file.get("size").toString()));
            attachment.set("entitynum", file.getOrDefault("entityNum", formId));
            attachment.set("attkey", file.get("attKey"));
            attachment.set("pageid", pageId);
            attachment.set("status", "B");
            attachment.set("tempfile", "0");
            attachment.set("modifytime", new Date());
            Store.save(attachment);
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Binds the attachments saved on a page (JSON {PkId, PageId}) and not yet bound to the bill PkId. */
    public static void saveTempAttachments(String param) {
        Map<?, ?> map = SerializationUtils.fromJsonString(param, Map.class);
        Store.execute("UPDATE t_bd_attachment SET finterid = ? WHERE fpageid = ? AND COALESCE(finterid, '') = ''",
                String.valueOf(map.get("PkId")), String.valueOf(map.get("PageId")));
    }
}
