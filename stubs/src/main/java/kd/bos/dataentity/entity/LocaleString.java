/*
 * Stand-in for the host platform's multi-language text; the stand-in's language is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        put(CURRENT, text);
    }

    public static LocaleString fromMap(Map<String, String> texts) {
        LocaleString text = new LocaleString();
        text.putAll(texts);
        return text;
    }

    @Override
    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
