/*
 * Part of the host platform stand-in: the one H2 in-memory database. Its tables come from the
 * entity metadata (column f + field, basedata f + field + id, key fid; entry rows fentryid with
 * fid and fseq; sub-entry rows fdetailid with fentryid and fseq; a multi-basedata field in its own
 * table with fpkid, the owner's key and fbasedataid). The ORM helpers load and save objects here,
 * and DB runs SQL on the same tables.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
    private static final String[] KEYS = {"fid", "fentryid", "fdetailid"};
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Connection connection;

    private Store() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:fcc;DB_CLOSE_DELAY=-1");
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Empties every table and loads the sample data of the stand-in, then a user's SQL file if one is named. */
    public static synchronized void reset(String userData) {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables();
            st.execute("RUNSCRIPT FROM 'classpath:/data/sample.sql' CHARSET 'UTF-8'");
            if (userData != null) {
                try (PreparedStatement script = connection().prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'")) {
                    script.setString(1, userData);
                    script.execute();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        reset(null);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            for (String id : Meta.ids()) {
                DynamicObjectType type = Meta.entity(id);
                if (type.getAlias() != null) {
                    createTable(st, type, 0);
                }
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType type, int level) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + KEYS[level]
                + " BIGINT PRIMARY KEY");
        if (level > 0) {
            sql.append(", ").append(KEYS[level - 1]).append(" BIGINT DEFAULT 0, fseq INT DEFAULT 0");
        }
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            if ("entry".equals(property.getKind())) {
                createTable(st, property.getItemType(), level + 1);
            } else if ("mulbasedata".equals(property.getKind())) {
                st.execute("CREATE TABLE IF NOT EXISTS " + property.getTable() + " (fpkid BIGINT PRIMARY KEY, "
                        + KEYS[level] + " BIGINT, fbasedataid BIGINT)");
            } else if (!"id".equals(name) && !"seq".equals(name)) {
                sql.append(", ").append(property.getAlias()).append(' ').append(columnType(property.getKind()));
            }
        }
        st.execute(sql.append(')').toString());
    }

    private static String columnType(String kind) {
        switch (kind) {
            case "long":
            case "basedata":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "createdate":
            case "date":
                return "TIMESTAMP";
            case "bool":
                return "CHAR(1) DEFAULT '0'";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    /** Every object of an entity, with its entries; basedata values load when first read. */
    public static List<DynamicObject> loadAll(String entity) {
        DynamicObjectType type = Meta.entity(entity);
        return read(type, "SELECT * FROM " + type.getAlias() + " ORDER BY fid", null, 0);
    }

    /** The object of an entity with this id, or null. */
    public static DynamicObject loadById(String entity, Object id) {
        DynamicObjectType type = Meta.entity(entity);
        List<DynamicObject> rows = read(type, "SELECT * FROM " + type.getAlias() + " WHERE fid = ?",
                ((Number) id).longValue(), 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The object a basedata value points to: null for no value or id 0. */
    public static DynamicObject loadReference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        return id == 0L ? null : loadById(entity, id);
    }

    private static List<DynamicObject> read(DynamicObjectType type, String sql, Long owner, int level) {
        List<DynamicObject> objects = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            if (owner != null) {
                ps.setLong(1, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject object = new DynamicObject(type);
                    object.set("id", rs.getLong(KEYS[level]));
                    object.getDataEntityState().setFromDatabase(true);
                    if (level > 0) {
                        object.set("seq", rs.getInt("fseq"));
                    }
                    for (DynamicProperty property : type.getProperties()) {
                        if (!property.isCollection() && !"id".equals(property.getName())
                                && !"seq".equals(property.getName())) {
                            object.set(property.getName(), typed(property.getKind(), rs.getObject(property.getAlias())));
                        }
                    }
                    objects.add(object);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (DynamicObject object : objects) {
            readCollections(object, level);
        }
        return objects;
    }

    private static void readCollections(DynamicObject object, int level) {
        Long key = (Long) object.getPkValue();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            if (!property.isCollection()) {
                continue;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
            if ("entry".equals(property.getKind())) {
                rows.addAll(read(property.getItemType(), "SELECT * FROM " + property.getTable() + " WHERE "
                        + KEYS[level] + " = ? ORDER BY fseq", key, level + 1));
            } else if ("mulbasedata".equals(property.getKind())) {
                String sql = "SELECT fpkid, fbasedataid FROM " + property.getTable() + " WHERE " + KEYS[level]
                        + " = ? ORDER BY fpkid";
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    ps.setLong(1, key);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            DynamicObject item = rows.addNew();
                            item.set("pkid", rs.getLong(1));
                            item.set("fbasedataid", rs.getLong(2));
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A value read from a column or from JSON (a date as its time), as the property's kind holds it. */
    public static Object typed(String kind, Object value) {
        if (value == null) {
            return "text".equals(kind) ? "" : "multilang".equals(kind) ? new LocaleString("") : null;
        }
        switch (kind) {
            case "multilang":
                if (value instanceof Map) {
                    LocaleString text = new LocaleString();
                    ((Map<?, ?>) value).forEach((language, words) -> text.put(String.valueOf(language), String.valueOf(words)));
                    return text;
                }
                return new LocaleString(value.toString());
            case "bool":
                return value instanceof Boolean ? value : "1".equals(value.toString().trim());
            case "createdate":
            case "date":
                return new Date(value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue());
            case "long":
            case "basedata":
                return ((Number) value).longValue();
            case "int":
                return ((Number) value).intValue();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            default:
                return value.toString();
        }
    }

    /** A value as a column holds it: booleans as "1" or "0", objects as their id, dates as timestamps. */
    private static Object toColumn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** Inserts or updates the object with its entries; a new object or row gets its id here. */
    public static void save(DynamicObject object) {
        write(object, null, 0);
    }

    private static void write(DynamicObject object, Long owner, int level) {
        DynamicObjectType type = object.getDynamicObjectType();
        if (((Number) object.getPkValue()).longValue() == 0L) {
            object.set("id", newId());
        }
        long id = ((Number) object.getPkValue()).longValue();
        object.getDataEntityState().setFromDatabase(true);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (level > 0) {
            columns.add(KEYS[level - 1]);
            values.add(owner);
            columns.add("fseq");
            values.add(object.get("seq"));
        }
        for (DynamicProperty property : type.getProperties()) {
            if (!property.isCollection() && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                columns.add(property.getAlias());
                Object value = "basedata".equals(property.getKind()) ? object.get(property.getName() + "_id")
                        : object.get(property.getName());
                values.add(toColumn(value));
            }
        }
        StringBuilder sql = new StringBuilder("MERGE INTO " + type.getAlias() + " (" + KEYS[level]);
        StringBuilder marks = new StringBuilder("?");
        for (String column : columns) {
            sql.append(", ").append(column);
            marks.append(", ?");
        }
        values.add(0, id);
        execute(sql.append(") KEY (").append(KEYS[level]).append(") VALUES (").append(marks).append(')').toString(),
                values.toArray());
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind())) {
                deleteRows(property, KEYS[level], id, level + 1);
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    row.set("seq", seq++);
                    write(row, id, level + 1);
                }
            } else if ("mulbasedata".equals(property.getKind())) {
                execute("DELETE FROM " + property.getTable() + " WHERE " + KEYS[level] + " = ?", id);
                for (DynamicObject item : object.getDynamicObjectCollection(property.getName())) {
                    execute("INSERT INTO " + property.getTable() + " (fpkid, " + KEYS[level] + ", fbasedataid) VALUES (?, ?, ?)",
                            newId(), id, item.get("fbasedataid_id"));
                }
            }
        }
    }

    /** Deletes the rows of an entry, with their sub-entries and multi-basedata items. */
    private static void deleteRows(DynamicProperty entry, String ownerKey, long owner, int level) {
        String rowKeys = "SELECT " + KEYS[level] + " FROM " + entry.getTable() + " WHERE " + ownerKey + " = ?";
        for (DynamicProperty property : entry.getItemType().getProperties()) {
            if (property.isCollection()) {
                execute("DELETE FROM " + property.getTable() + " WHERE " + KEYS[level] + " IN (" + rowKeys + ")", owner);
            }
        }
        execute("DELETE FROM " + entry.getTable() + " WHERE " + ownerKey + " = ?", owner);
    }

    /** Runs one statement with its parameters and returns the count of rows it changed. */
    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** A statement of the SQL with its parameters bound as columns hold them. */
    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toColumn(params[i]));
        }
        return ps;
    }
}
