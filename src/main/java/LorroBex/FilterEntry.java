package LorroBex;

/** A request parameter or filter: its name, value, operator and column. */
public class FilterEntry {
    private final String name;
    private final String value;
    private final Operator operator;
    private final MetadataEntry column;

    public FilterEntry(String name, String value, Operator operator, MetadataEntry column) {
        this.name = name;
        this.value = value;
        this.operator = operator;
        this.column = column;
    }

    /**
     * The value as given, with no conversion to the column's type.
     */
    public String getValue() {
        return value;
    }
}
