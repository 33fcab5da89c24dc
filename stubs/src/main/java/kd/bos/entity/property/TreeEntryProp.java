/*
 * Stand-in for the host platform's tree entry property: an entry whose rows form a tree (they
 * carry the id of their parent row), read from the metadata files where the entry says "tree".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TreeEntryProp extends DynamicProperty {
    public TreeEntryProp(String name, String table) {
        super(name, "entry", null, table);
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
