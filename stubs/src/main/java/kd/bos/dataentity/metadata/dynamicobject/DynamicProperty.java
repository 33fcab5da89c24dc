/*
 * Stand-in for the host platform's dynamic property: one field of an entity, read from the
 * metadata files. kind is text, long, int, decimal, date, createdate (a date that a new object
 * takes as now), bool, basedata, mulbasedata or entry;
 * a basedata field names the entity it points to, an entry holds the type of its rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final String table;
    private String column;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, String table) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a basedata or multi-basedata field points to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The table of an entry or of a multi-basedata field. */
    public String getTable() {
        return table;
    }

    /** The column of this field in its entity's table. */
    public String getAlias() {
        return column != null ? column : "basedata".equals(kind) ? "f" + name + "id" : "f" + name;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public Object getValueFast(DynamicObject object) {
        return object.get(name);
    }

    public void setValueFast(DynamicObject object, Object value) {
        object.set(name, value);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    /** The value a new object holds in this field. */
    public Object defaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "createdate":
                return new Date();
            default:
                return null;
        }
    }
}
