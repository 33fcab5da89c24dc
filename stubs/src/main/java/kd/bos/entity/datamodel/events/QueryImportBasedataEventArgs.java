/*
 * Stand-in for the host platform's event when an import looks up basedata; the stand-in's import
 * reads basedata by id, so the event carries nothing more.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class QueryImportBasedataEventArgs extends EventObject {
    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }
}
