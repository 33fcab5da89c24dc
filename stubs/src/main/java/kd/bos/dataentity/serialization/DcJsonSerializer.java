/*
 * Stand-in for the host platform's JSON serializer of dynamic objects: an object of the binder's
 * type as a JSON object of its properties (a basedata value as its id, an entry as a list of its
 * rows), and back.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** The object as JSON; the stand-in takes no option. */
    public String serializeToString(Object object, Object option) {
        return JSON.toJSONString(toMap((DynamicObject) object));
    }

    /** A new object of the binder's type with the values of the JSON; the stand-in takes no option. */
    public Object deserializeFromString(String text, Object option) {
        DynamicObject object = new DynamicObject(binder.getType());
        fill(object, JSON.parseObject(text));
        return object;
    }

    private static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toMap(row)));
                value = rows;
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    private static void fill(DynamicObject object, JSONObject values) {
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = values.get(property.getName());
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                ((JSONArray) value).forEach(row -> fill(rows.addNew(), (JSONObject) row));
            } else if (value != null) {
                object.set(property.getName(), Store.typed(property.getKind(), value));
            }
        }
    }
}
