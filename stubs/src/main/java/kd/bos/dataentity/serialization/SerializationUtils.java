/*
 * Stand-in for the host platform's JSON serialization helpers: the served fastjson.
 */
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        return (T) idsAsLongs(JSON.parseObject(text, type), false);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }

    /**
     * The host's ids pass the int range, so a list of ids comes back as longs; the stand-in's
     * small ids would come back as ints. Whole numbers in arrays come back as longs here.
     */
    @SuppressWarnings("unchecked")
    private static Object idsAsLongs(Object value, boolean inArray) {
        if (value instanceof List) {
            ((List<Object>) value).replaceAll(item -> idsAsLongs(item, true));
        } else if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((key, item) -> idsAsLongs(item, false));
        } else if (inArray && value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }
}
