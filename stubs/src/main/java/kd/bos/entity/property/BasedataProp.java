/*
 * Stand-in for the host platform's basedata property: a field that points to an object of another
 * entity, whose type it knows.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Meta;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity, null);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return Meta.entity(getRefEntity());
    }
}
