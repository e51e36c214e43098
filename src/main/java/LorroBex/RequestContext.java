/*
 * Holds one session's properties in a map keyed by lower-cased names, so every lookup and write
 * ignores case, and parses typed values from them with defaults. Each instance takes a connection
 * id from a process-wide counter. Table lookups go through getTableInfo, which casts this to
 * ServerSession, so they need an instance of that subclass.
 */
package LorroBex;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The connection properties of one session (names ignore case) and its context holder. */
public class RequestContext {
    /**
     * Shared by all instances, so ids run conn1, conn2 and so on in order of creation.
     */
    private static final AtomicInteger connections = new AtomicInteger();
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private final ContextHolder contextHolder = new ContextHolder();
    private final String connectionId = "conn" + connections.incrementAndGet();
    private final ValueConverter converter = new ValueConverter();

    /**
     * Goes through setProperty so keys are lower-cased and null values are skipped; when keys
     * differ only in case, the one iterated last is kept.
     */
    public RequestContext(Map<String, String> properties) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            setProperty(entry.getKey(), entry.getValue());
        }
    }

    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public void setProperty(String name, String value) {
        // Hashtable refuses null values, so null means removal.
        if (value == null) {
            properties.remove(name.toLowerCase());
        } else {
            properties.put(name.toLowerCase(), value);
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        // A missing or empty value gives the default; otherwise only "true", in any case, yields
        // true, so "yes" gives false.
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        return StringUtils.parseInt(getProperty(name), defaultValue);
    }

    public String getCatalog() {
        return "CData";
    }

    public String getSchema() {
        return getProperty("schema");
    }

    public String getConnectionId() {
        return connectionId;
    }

    /** Refuses an operation that needs a kind of access (such as diskio) which the connection turns off (DiskIO=false). */
    public void checkAccess(String access, String operation) throws LoadException {
        // Access is allowed unless the property holds a non-empty value other than true, so
        // DiskIO=no refuses as well.
        if (!getBoolean(access, true)) {
            throw ErrorFactory.create(0, "The operation {0} needs {1} access, which the connection does not allow.", new Object[]{operation, access});
        }
    }

    public ContextHolder getContextHolder() {
        return contextHolder;
    }

    /** The columns of a table; a missing catalog or schema is the connection's. */
    public TableInfo getTableInfo(String catalog, String schema, String table, boolean withColumns, boolean withProperties) throws LoadException {
        return new TableInfo(TableUtils.getColumns((ServerSession) this, StringUtils.ifEmpty(catalog, getCatalog()),
                StringUtils.ifEmpty(schema, getSchema()), table).getColumnList());
    }

    /** The table a statement names, under its lower-case name. */
    public Hashtable<String, TableInfo> getTableInfos(SqlStatement statement) throws LoadException {
        Hashtable<String, TableInfo> tables = new Hashtable<String, TableInfo>();
        TableRef table = statement.getTable();
        // Only the statement's own table is listed, so the statement has to name a table.
        tables.put(table.getName().toLowerCase(), getTableInfo(table.getCatalog(), table.getSchema(), table.getName(), false, true));
        return tables;
    }

    public ValueConverter getFormatter() {
        return converter;
    }
}
