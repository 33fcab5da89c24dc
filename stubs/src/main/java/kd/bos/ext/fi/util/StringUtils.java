/*
 * Stand-in for the finance extension's string helpers: the served commons-lang3 StringUtils.
 */
package kd.bos.ext.fi.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
