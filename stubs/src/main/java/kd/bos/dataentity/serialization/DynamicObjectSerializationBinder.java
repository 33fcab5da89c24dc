/*
 * Stand-in for the host platform's binder of dynamic object serialization: the entity type whose
 * objects go to JSON and back.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private final DynamicObjectType type;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }

    /** Every property of a stand-in entity is stored, so both settings write the same properties. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}
