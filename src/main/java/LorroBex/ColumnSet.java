/*
 * Keeps a table's columns in a fixed array built from the given list and finds them by name
 * without regard to case. A missing name raises a MetadataException with code 393220. resolve
 * reads one property of the column it finds.
 */
package LorroBex;

import java.util.List;

/** The columns of a table. */
public class ColumnSet {
    private final MetadataEntry[] columns;

    public ColumnSet(List<? extends MetadataEntry> columns) {
        this.columns = columns.toArray(new MetadataEntry[0]);
    }

    public MetadataEntry[] getColumnList() {
        // Returns the internal array itself, so a change made by the caller shows in later
        // lookups.
        return columns;
    }

    public MetadataEntry findColumn(String name) throws MetadataException {
        // A linear scan; when two names differ only in case, the earlier one wins.
        for (MetadataEntry column : columns) {
            if (StringUtils.equalsIgnoreCase(column.getName(), name)) {
                return column;
            }
        }
        throw ErrorFactory.create(393220, "The column {0} does not exist.", new Object[]{name});
    }

    /** A property of a column. */
    public String resolve(String column, String property) throws MetadataException {
        return findColumn(column).getProperty(property);
    }
}
