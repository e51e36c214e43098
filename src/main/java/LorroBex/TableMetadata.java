/*
 * Built from a bare name or from one listing row. Each non-null column of the row becomes a
 * property, and the type, schema and catalog are read back from those properties.
 */
package LorroBex;

import java.util.TreeMap;

/** A table of a schema as the tables listing describes it; its other:* values are its properties. */
public class TableMetadata {
    private final String name;
    /**
     * Keys compare ignoring case, so "tablename" and "TableName" find the same value.
     */
    private final TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public TableMetadata(String name) {
        this.name = name;
    }

    public TableMetadata(ResultRow row) {
        this(row.get("TableName"));
        for (String key : row.getColumnNames()) {
            // Null values are skipped, so getProperty returns null both for a missing column and
            // for a null one.
            if (row.get(key) != null) {
                properties.put(key, row.get(key));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return getProperty("TableType");
    }

    public String getSchema() {
        return getProperty("BaseSchemaName");
    }

    public String getCatalog() {
        return getProperty("BaseCatalogName");
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
