/*
 * Stand-in for the host platform's query filter: a property path, a compare operator and a value,
 * joined with and / or to further filters from left to right. The stand-in evaluates it in Java
 * on loaded objects: a.b paths follow basedata and entries; a path through an entry row that the
 * query binds reads that row, and one through another entry or a multi-basedata field matches
 * when any of its rows matches.
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property paths of this filter and of the filters joined to it. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>(List.of(property));
        nests.forEach(nest -> paths.addAll(((QFilter) nest[1]).getPaths()));
        return paths;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the object passes all the filters; a null or empty array passes everything. */
    public static boolean test(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> boundRows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Evaluates this filter and its nested ones on the object; boundRows gives, by entry name, the
     * one row that a query row stands for.
     */
    public boolean test(DynamicObject object, Map<String, DynamicObject> boundRows) {
        boolean result = matchOwn(object, boundRows);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(object, boundRows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchOwn(DynamicObject object, Map<String, DynamicObject> boundRows) {
        for (Object actual : resolve(object, property, boundRows)) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case "<":
                return compare(actual, value) < 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual != null && String.valueOf(actual).matches("(?s)" + pattern);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    /** The values that a property path reaches from the object. */
    public static List<Object> resolve(DynamicObject object, String path, Map<String, DynamicObject> boundRows) {
        List<Object> current = new ArrayList<>();
        current.add(object);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject obj = (DynamicObject) item;
                if (boundRows != null && boundRows.containsKey(segment)) {
                    next.add(boundRows.get(segment));
                    continue;
                }
                if (!obj.containsProperty(segment) && obj.containsProperty("fbasedataid")) {
                    // a multi-basedata item stands for the object it holds
                    obj = obj.getDynamicObject("fbasedataid");
                    if (obj == null) {
                        next.add(null);
                        continue;
                    }
                }
                Object v = obj.get(segment);
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    /** Compares two values as the database would: ids for objects, numbers by value, dates by time. */
    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }

    /** A filter written as text; the stand-in reads only the always-true "1=1". */
    public static QFilter of(String expression) {
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new IllegalArgumentException("filter text " + expression);
        }
        return new QFilter("id", "is not null", null);
    }

    /** The filter as text, for a page cache. */
    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
