/*
 * A parenthesized expression node wrapping exactly one inner expression.
 */
package LorroBex;

public class GroupExpression extends SqlExpression {

    private SqlExpression inner;

    public GroupExpression(SqlExpression inner) {
        this.inner = inner;
    }

    public SqlExpression getInner() {
        return this.inner;
    }
}
