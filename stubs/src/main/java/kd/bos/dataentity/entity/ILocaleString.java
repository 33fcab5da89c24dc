/*
 * Stand-in for the host platform's multi-language text: one text a language code.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    /** The text of the current language. */
    String getLocaleValue();
}
