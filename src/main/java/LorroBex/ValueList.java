/*
 * Expression node holding an array of member expressions; getItems returns that same array, not a
 * copy.
 */
package LorroBex;

public class ValueList extends SqlExpression {

    private SqlExpression[] items;

    public ValueList(SqlExpression[] items) {
        this.items = items;
    }

    public SqlExpression[] getItems() {
        return this.items;
    }
}
