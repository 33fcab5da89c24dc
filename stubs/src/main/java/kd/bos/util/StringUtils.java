/*
 * Stand-in for the host platform's other string helpers: the served commons-lang3 StringUtils.
 */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
