/*
 * Stand-in for the host platform's linked-query ids: the only rows a list shows.
 */
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    public void addLinkQueryPkId(Object pkId) {
        add(pkId);
    }
}
