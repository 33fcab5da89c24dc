/*
 * Stand-in for the host platform's data model of a form: the form's data object, its fields and
 * entry rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void updateEntryCache(DynamicObjectCollection rows);

    /** Adds a child row under a row of a tree entry; returns the new row's index. */
    int insertEntryRow(String entryKey, int parentRow);

    /** Adds rows next to a row (after its child rows), under the same parent; returns their indexes. */
    int[] appendEntryRow(String entryKey, int row, int count);

    void moveEntryRowDown(String entryKey, int row);

    void setDataChanged(boolean dataChanged);

    void updateCache();
}
