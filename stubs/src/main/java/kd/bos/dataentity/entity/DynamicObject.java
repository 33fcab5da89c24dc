/*
 * Stand-in for the host platform's dynamic object: the values of one entity object, entry row or
 * query row by property name (in any case). A basedata field holds the object it points to, and
 * also answers its id under the field's name with "_id" appended, and its object's values under a
 * dotted path.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            Object value = "mulbasedata".equals(property.getKind()) ? new MulBasedataDynamicObjectCollection(property.getItemType(), this)
                    : property.isCollection() ? new DynamicObjectCollection(property.getItemType(), this)
                    : property.defaultValue();
            values.put(property.getName(), value);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The bill of an entry row, or the row above a sub-entry row. */
    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public boolean containsProperty(String name) {
        return "id".equals(name) || values.containsKey(name) || idOf(name) != null;
    }

    public Object get(String name) {
        name = nameOf(name);
        DynamicProperty property = type.getProperty(name);
        Object value = values.get(name);
        if (property != null && "basedata".equals(property.getKind()) && (value instanceof Number || value instanceof String)) {
            // a basedata value is kept as its id until it is first read
            value = Store.loadReference(property.getRefEntity(), value);
            values.put(name, value);
        }
        if (values.containsKey(name)) {
            return value;
        }
        DynamicProperty basedata = idOf(name);
        if (basedata != null) {
            Object ref = values.get(basedata.getName());
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            // a path such as tasknumber.tasktype reads on through the basedata object
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if ("id".equals(name)) {
            return 0L;
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        name = nameOf(name);
        DynamicProperty basedata = idOf(name);
        values.put(basedata != null ? basedata.getName() : name, value);
    }

    /** The property's own name of a name in another case. */
    private String nameOf(String name) {
        DynamicProperty property = values.containsKey(name) ? null : type.getProperty(name);
        return property == null ? name : property.getName();
    }

    private DynamicProperty idOf(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty property = type.getProperty(name.substring(0, name.length() - 3));
        return property != null && "basedata".equals(property.getKind()) ? property : null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String) {
            return ((String) value).isEmpty() ? 0L : Long.parseLong((String) value);
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
