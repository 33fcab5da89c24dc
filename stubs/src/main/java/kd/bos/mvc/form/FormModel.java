/*
 * Part of the host platform stand-in: the data model of a form view. It holds the form's data
 * object; a field key is found on the header or on an entry, whose current row a key without a
 * row index reads; a key of both the header and an entry (such as id) reads the entry when given a
 * row index. Setting a value that changes it tells the view's plugins (propertyChanged).
 */
package kd.bos.mvc.form;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.stub.Store;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, String> rowEntryOf = new HashMap<>();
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
            } else if (entry != null && entryOf.get(property.getName()) == null) {
                rowEntryOf.putIfAbsent(property.getName(), entry);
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
        if (entry == null && row >= 0) {
            entry = rowEntryOf.get(fieldOf(key));
        }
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
                if (id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid")) {
                    // an item of another multi-basedata value stands for the object it holds
                    id = ((DynamicObject) id).get("fbasedataid");
                }
                items.addNew().set("fbasedataid", id instanceof DynamicObject ? id : ((Number) id).longValue());
            }
            value = items;
        } else {
            // a text field holds text, whatever was typed; a date field takes a date's milliseconds too
            holder.set(key, "text".equals(property.getKind()) && value != null ? value.toString()
                    : "date".equals(property.getKind()) && value instanceof Number ? new Date(((Number) value).longValue()) : value);
            value = holder.get(key);
        }
        if (!Objects.equals(key(oldValue), key(value)) || value instanceof DynamicObjectCollection) {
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
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        row.set("id", Store.newId());
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        if (view.getControl(entryKey) instanceof EntryGrid grid) {
            grid.selectRows(new int[0]);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** Takes rows added straight to an entry's collection into the model: they are numbered in order. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** A basedata value compares by its id, as the host does. */
    private static Object key(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The entry that holds a field, or null for a header field. */
    public String getEntryKey(String key) {
        return entryOf.get(fieldOf(key));
    }

    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = subtreeEnd(rows, parentRow);
        newRow(rows, index).set("pid", rows.get(parentRow).getPkValue());
        renumber(rows);
        return index;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = subtreeEnd(rows, row);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            newRow(rows, index + i).set("pid", rows.get(row).get("pid"));
            indexes[i] = index + i;
        }
        renumber(rows);
        return indexes;
    }

    /** The grid takes a row's move down that the caller made in the rows: they are numbered again in their order. */
    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        renumber(getEntryEntity(entryKey));
    }

    /** The index after a row of a tree entry and its child rows, which follow it (pid is the parent row's id). */
    private static int subtreeEnd(DynamicObjectCollection rows, int row) {
        Set<Object> ids = new HashSet<>(List.of(rows.get(row).getPkValue()));
        int end = row + 1;
        while (end < rows.size() && ids.contains(rows.get(end).get("pid"))) {
            ids.add(rows.get(end++).getPkValue());
        }
        return end;
    }

    private static DynamicObject newRow(DynamicObjectCollection rows, int index) {
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        row.set("id", Store.newId());
        return row;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** The stand-in keeps no changed flag: nothing reads it back. */
    @Override
    public void setDataChanged(boolean dataChanged) {
    }

    /** The stand-in's model keeps every value at once; there is no cache to bring up to date. */
    @Override
    public void updateCache() {
    }
}
