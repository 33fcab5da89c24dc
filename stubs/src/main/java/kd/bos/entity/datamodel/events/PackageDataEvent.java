/*
 * Stand-in for the host platform's event of packaging one grid row for the client: the row's data
 * and the fields whose cells are not drawn as links.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final Set<String> noLinkKey = new HashSet<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
