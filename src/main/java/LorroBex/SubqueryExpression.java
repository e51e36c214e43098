/*
 * An expression node that holds a whole statement, so a query can stand where an expression is
 * expected.
 */
package LorroBex;

public class SubqueryExpression extends SqlExpression {

    private SqlStatement query;

    public SubqueryExpression(SqlStatement query) {
        this.query = query;
    }

    public SqlStatement getQuery() {
        return this.query;
    }
}
