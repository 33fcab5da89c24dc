/*
 * Stand-in for the host platform's string helpers: the served commons-lang3 StringUtils.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    /** Whether a value is null or its text is blank. */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }
}
