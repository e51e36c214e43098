package LorroBex;

import java.util.List;

/** The columns of a table. */
public class ColumnSet {
    private final MetadataEntry[] columns;

    public ColumnSet(List<? extends MetadataEntry> columns) {
        this.columns = columns.toArray(new MetadataEntry[0]);
    }

    public MetadataEntry[] getColumnList() {
        return columns;
    }
}
