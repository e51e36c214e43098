/*
 * A named value with an SQL type code; the two-argument constructor uses 1111, which
 * java.sql.Types defines as OTHER.
 */
package LorroBex;

public class ParameterDef {

    private String name;
    private int sqlType;
    private Object value;

    public ParameterDef(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public ParameterDef(String name, Object value) {
        this(name, 1111, value);
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }
}
