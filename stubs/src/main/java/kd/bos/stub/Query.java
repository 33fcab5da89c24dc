/*
 * Part of the host platform stand-in: the ORM's reads. Objects of an entity are loaded from the
 * store and kept when the filters match. A query gives one flat row an object, or one a row of an
 * entry that the selected fields name, with the selected paths (or their aliases) as properties;
 * a basedata value in a query row is its id. The filters hold on one row of the entries that
 * their paths go through, as a join.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The objects of an entity that pass the filters, ordered by the order-by text if given. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject object : Store.loadAll(entity)) {
            if (passes(filters, object, Map.of())) {
                objects.add(object);
            }
        }
        sort(objects, orderBy);
        return objects;
    }

    /** The flat rows of a query, as dynamic objects whose properties are the selected names. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        Map<String, String> columns = columns(select);
        // an order-by path that is not selected is read too, so that the rows can sort by it
        for (String item : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String path = item.trim().split("\\s+")[0];
            columns.putIfAbsent(path, path);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        for (String name : columns.keySet()) {
            rowType.addProperty(new DynamicProperty(name, "value", null, null));
        }
        List<String> entries = entries(Meta.entity(entity), columns.values());
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : Store.loadAll(entity)) {
            for (Map<String, DynamicObject> bound : bind(object, entries, 0, new HashMap<>())) {
                if (passes(filters, object, bound)) {
                    DynamicObject row = new DynamicObject(rowType);
                    columns.forEach((name, path) -> {
                        List<Object> values = QFilter.resolve(object, path, bound);
                        Object value = values.isEmpty() ? null : values.get(0);
                        // a query row holds a multi-language text in the current language
                        row.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                                : value instanceof ILocaleString ? value.toString() : value);
                    });
                    rows.add(row);
                }
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    /**
     * Whether the filters hold on the object joined to one row of the entries that their paths go
     * through and that no selected path binds yet; an object without such rows is tested as it is.
     */
    private static boolean passes(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> bound) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getPaths());
            }
        }
        List<String> entries = entries(object.getDynamicObjectType(), paths);
        List<Map<String, DynamicObject>> joined = entries.isEmpty() || bound.containsKey(entries.get(0))
                ? List.of() : bind(object, entries, 0, bound);
        return (joined.isEmpty() ? List.of(bound) : joined).stream().anyMatch(rows -> QFilter.test(filters, object, rows));
    }

    public static DataSet dataSet(DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        List<Row> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            names.forEach(name -> values.put(name, row.get(name)));
            result.add(new Row(names, values));
        }
        return new DataSet(result);
    }

    /** Selected name to path: "a.b as x" and "a.b x" give x, a plain path is its own name. */
    private static Map<String, String> columns(String select) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : select.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
            if (!parts[0].isEmpty()) {
                columns.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        return columns;
    }

    /** The chain of entries (entry, then its sub-entry) that the selected paths go through. */
    private static List<String> entries(DynamicObjectType type, Iterable<String> paths) {
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType current = type;
            List<String> found = new ArrayList<>();
            for (String segment : path.split("\\.")) {
                DynamicProperty property = current.getProperty(segment);
                if (property == null || !"entry".equals(property.getKind())) {
                    break;
                }
                found.add(segment);
                current = property.getItemType();
            }
            if (found.size() > chain.size()) {
                chain = found;
            }
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> bind(DynamicObject object, List<String> entries, int level,
            Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (level == entries.size()) {
            result.add(bound);
            return result;
        }
        for (DynamicObject row : object.getDynamicObjectCollection(entries.get(level))) {
            Map<String, DynamicObject> next = new HashMap<>(bound);
            next.put(entries.get(level), row);
            result.addAll(bind(row, entries, level + 1, next));
        }
        return result;
    }

    /** Sorts by an order-by text such as "a asc, b desc", reading each name as a path. */
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> first(row, parts[0]), QFilter::compare);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject row, String path) {
        if (row.containsProperty(path)) {
            return row.get(path);
        }
        List<Object> values = QFilter.resolve(row, path, null);
        return values.isEmpty() ? null : values.get(0);
    }
}
