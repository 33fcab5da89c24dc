/*
 * Stand-in for the host platform's entity metadata cache: the entity types read from metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        return Meta.entity(entity);
    }
}
