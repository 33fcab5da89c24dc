/*
 * Stand-in for the host platform's list data provider: loads a page of the list's bill objects
 * that pass its filters. A plugin may put in a subclass that works on each page.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters;

    void setQuery(String entityId, QFilter[] filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Query.load(entityId, filters, null);
        List<DynamicObject> page = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
        return new DynamicObjectCollection(Meta.entity(entityId), null, page);
    }
}
