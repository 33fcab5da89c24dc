/*
 * Stand-in for the host platform's page cache: strings kept for one view.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
