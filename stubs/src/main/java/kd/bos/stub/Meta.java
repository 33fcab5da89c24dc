/*
 * Part of the host platform stand-in: reads the metadata files, one a form or entity, from
 * metadata/<id>.json on the class path. An entity file gives its table, fields and entries; a
 * field whose column is not the usual one names it after "@", as in "basedata:bos_user@fuserid". A
 * form file gives its plugins (and a list's plugins), its controls by key and type, the types of
 * its operations, its fields' default values and the forms embedded in its containers (container
 * key to form id). A form's entity is the file's own fields. An entry whose rows form a tree says
 * "tree": true.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TreeEntryProp;

public final class Meta {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static JSONObject file(String id) {
        return FILES.computeIfAbsent(id, key -> {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + key);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The entity of a form or entity id. */
    public static DynamicObjectType entity(String id) {
        return TYPES.computeIfAbsent(id, key -> type(key, file(key), 0));
    }

    private static DynamicObjectType type(String name, JSONObject spec, int level) {
        DynamicObjectType type = new DynamicObjectType(name, spec.getString("table"));
        type.addProperty(new DynamicProperty("id", "long", null, null));
        if (level > 0) {
            type.addProperty(new DynamicProperty("seq", "int", null, null));
        }
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                String[] typeAndColumn = fields.getString(field).split("@");
                String[] parts = typeAndColumn[0].split(":");
                DynamicProperty property = "basedata".equals(parts[0]) ? new BasedataProp(field, parts[1])
                        : new DynamicProperty(field, parts[0], parts.length > 1 ? parts[1] : null,
                        parts.length > 2 ? parts[2] : null);
                property.setColumn(typeAndColumn.length > 1 ? typeAndColumn[1] : null);
                if ("mulbasedata".equals(parts[0])) {
                    DynamicObjectType itemType = new DynamicObjectType(field, null);
                    itemType.addProperty(new DynamicProperty("pkid", "long", null, null));
                    itemType.addProperty(new DynamicProperty("fbasedataid", "basedata", parts[1], null));
                    property.setItemType(itemType);
                }
                type.addProperty(property);
            }
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entrySpec = entries.getJSONObject(entry);
                DynamicProperty property = entrySpec.getBooleanValue("tree")
                        ? new TreeEntryProp(entry, entrySpec.getString("table"))
                        : new DynamicProperty(entry, "entry", null, entrySpec.getString("table"));
                property.setItemType(type(entry, entrySpec, level + 1));
                type.addProperty(property);
            }
        }
        return type;
    }

    /** The ids of all metadata files on the class path. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            for (URL dir : Collections.list(dirs)) {
                File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                for (File f : files == null ? new File[0] : files) {
                    ids.add(f.getName().substring(0, f.getName().length() - 5));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
