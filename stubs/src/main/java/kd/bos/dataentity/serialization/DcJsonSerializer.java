/*
 * Stand-in for the host platform's JSON serializer of dynamic objects: an object's fields as a
 * JSON object (a basedata field as its id, a date as its time, a multi-basedata field as its ids,
 * an entry as an array of its rows), and read back into a new object of the binder's type.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object object, Object option) {
        return JSON.toJSONString(write((DynamicObject) object));
    }

    private static JSONObject write(DynamicObject object) {
        JSONObject json = new JSONObject();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if ("entry".equals(property.getKind())) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(write(row)));
                value = rows;
            } else if ("mulbasedata".equals(property.getKind())) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(item -> ids.add(item.get("fbasedataid_id")));
                value = ids;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    /** A new object of the binder's type with the values of the JSON text. */
    public Object deserializeFromString(String text, Object option) {
        return read(JSON.parseObject(text), binder.getType(), new DynamicObject(binder.getType()));
    }

    private static DynamicObject read(JSONObject json, DynamicObjectType type, DynamicObject object) {
        for (DynamicProperty property : type.getProperties()) {
            if (!json.containsKey(property.getName())) {
                continue;
            }
            String name = property.getName();
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                json.getJSONArray(name).forEach(row -> read((JSONObject) row, property.getItemType(), rows.addNew()));
            } else if ("mulbasedata".equals(property.getKind())) {
                DynamicObjectCollection items = object.getDynamicObjectCollection(name);
                json.getJSONArray(name).forEach(id -> items.addNew().set("fbasedataid", ((Number) id).longValue()));
            } else if ("date".equals(property.getKind())) {
                object.set(name, json.get(name) == null ? null : new Date(json.getLongValue(name)));
            } else if ("long".equals(property.getKind()) || "basedata".equals(property.getKind())) {
                object.set(name, json.getLongValue(name));
            } else if ("int".equals(property.getKind())) {
                object.set(name, json.getIntValue(name));
            } else {
                object.set(name, "decimal".equals(property.getKind()) ? json.getBigDecimal(name) : json.get(name));
            }
        }
        return object;
    }
}
