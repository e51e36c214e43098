/*
 * Stores the given column entries under lower-cased names and lower-cases every name it is asked
 * for, so lookups ignore case. getColumnProperty checks that the column exists and raises a load
 * error if it does not.
 */
package LorroBex;

import java.util.Hashtable;

/** The columns of one table by name (ignoring case), as the statement value collector and the rewriters look them up. */
public class TableInfo {

    private final Hashtable<String, MetadataEntry> columns = new Hashtable<String, MetadataEntry>();

    public TableInfo(MetadataEntry[] columns) {
        for (MetadataEntry column : columns) {
            // If two entries differ only in case, the later one replaces the earlier.
            this.columns.put(column.getName().toLowerCase(), column);
        }
    }

    public boolean hasColumn(String name) {
        return this.columns.containsKey(name.toLowerCase());
    }

    public MetadataEntry getColumn(String name) {
        return this.columns.get(name.toLowerCase());
    }

    /**
     * Returns whatever the entry gives for the property, which may be null; only an unknown column
     * raises an error.
     */
    public String getColumnProperty(String column, String property) throws LoadException {
        if (!hasColumn(column)) {
            throw ErrorFactory.create(ErrorCategory.RSB, "The column [{0}] does not exist", new Object[] { column });
        }
        return getColumn(column).getProperty(property);
    }

    public boolean isReadOnly(String column) {
        // Expects an existing column: getColumn gives null for an unknown name, and this method
        // does not check first.
        return getColumn(column).isReadOnly();
    }
}
