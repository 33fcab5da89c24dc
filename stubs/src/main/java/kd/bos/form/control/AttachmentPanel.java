/*
 * Stand-in for the host platform's attachment panel: the files uploaded into it are kept, as the
 * host does, in the page cache under "TampAttCache" + page id, as JSON {panel key: [file maps]}.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

public class AttachmentPanel extends Control {
    @SuppressWarnings("unchecked")
    public void upload(List<Map<String, Object>> files) {
        IPageCache cache = view.getPageCache();
        String cacheKey = "TampAttCache" + view.getPageId();
        String cached = cache.get(cacheKey);
        Map<String, Object> panels = cached == null ? new HashMap<>() : SerializationUtils.fromJsonString(cached, Map.class);
        List<Object> uploaded = new ArrayList<>((List<Object>) panels.getOrDefault(key, new ArrayList<>()));
        uploaded.addAll(files);
        panels.put(key, uploaded);
        cache.put(cacheKey, SerializationUtils.toJsonString(panels));
        getState().put("files", uploaded.size());
    }
}
