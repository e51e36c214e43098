package LorroBex;

import java.util.List;

/** One criterion of a WHERE clause: a column compared with a value, or with a list of values (IN). */
public class ColumnCriteria {
    private String columnName;
    /**
     * Holds a single comparison value. An IN criterion uses the values list instead.
     */
    private String value;
    private List<String> values;
    private int columnType;
    private Operator operator;

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * The list is stored as given, not copied, so later changes to it show here.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }
}
