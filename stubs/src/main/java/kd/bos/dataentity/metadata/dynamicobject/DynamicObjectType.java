/*
 * Stand-in for the host platform's dynamic object type: an entity or an entry read from the
 * metadata files, with its table and its properties in order.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    /** The table of this entity or entry; null for a query's row type. */
    public String getAlias() {
        return table;
    }

    /** A property by its name, in any case as in the host. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null) {
            property = properties.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
        return property;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
