/*
 * Part of the host platform stand-in: the data model of a form view. It holds the form's data
 * object; a field key is found on the header or on an entry, whose current row a key without a
 * row index reads. Setting a value that changes it tells the view's plugins (propertyChanged).
 */
package kd.bos.mvc.form;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, DynamicProperty> properties = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;

    public FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        index(type, null);
        this.dataEntity = new DynamicObject(type);
    }

    private void index(DynamicObjectType owner, String entry) {
        for (DynamicProperty property : owner.getProperties()) {
            if (!properties.containsKey(property.getName())) {
                properties.put(property.getName(), property);
                entryOf.put(property.getName(), entry);
            }
            if ("entry".equals(property.getKind())) {
                index(property.getItemType(), property.getName());
            }
        }
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The field's own name: "org_id" is the org field. */
    private String fieldOf(String key) {
        return !properties.containsKey(key) && key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
    }

    /** The object that holds the key: the form's data or a row of the key's entry. */
    private DynamicObject holder(String key, int row) {
        String entry = entryOf.get(fieldOf(key));
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf.get(fieldOf(key));
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        if (!properties.containsKey(fieldOf(key))) {
            throw new IllegalArgumentException("no field " + key + " in " + type.getName());
        }
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf.get(fieldOf(key));
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        DynamicProperty property = properties.get(fieldOf(key));
        if (holder == null || property == null) {
            throw new IllegalArgumentException("no field " + key + " at row " + row + " in " + type.getName());
        }
        Object oldValue = holder.get(key);
        if ("mulbasedata".equals(property.getKind())) {
            DynamicObjectCollection items = holder.getDynamicObjectCollection(key);
            items.clear();
            Collection<?> ids = value instanceof Object[] ? List.of((Object[]) value) : (Collection<?>) value;
            for (Object id : ids == null ? List.of() : ids) {
                items.addNew().set("fbasedataid", id instanceof DynamicObject ? id : ((Number) id).longValue());
            }
            value = items;
        } else {
            holder.set(key, value);
            value = holder.get(key);
        }
        if (!Objects.equals(oldValue, value) || value instanceof DynamicObjectCollection) {
            ChangeData change = new ChangeData(holder, row, oldValue, value);
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parentEntry = entryOf.get(entryKey);
        DynamicObject owner = parentEntry == null ? dataEntity
                : getEntryEntity(parentEntry).get(getEntryCurrentRowIndex(parentEntry));
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The stand-in's model reads the rows themselves, so rows added to them are seen at once. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
