/*
 * Stand-in for the host platform's binder of a dynamic object serialization: the entity type
 * that the JSON is read into.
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

    /** The stand-in's objects hold only their entity's fields, so every one of them is written. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}
