package LorroBex;

/** A value given for a column in an insert or update. */
public class ColumnValue {
    /**
     * The value is kept as text, whatever the column's type.
     */
    private final MetadataEntry column;
    private final String value;

    public ColumnValue(MetadataEntry column, String value) {
        this.column = column;
        this.value = value;
    }

    public MetadataEntry getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}
