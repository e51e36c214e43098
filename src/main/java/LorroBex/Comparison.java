/*
 * A binary condition of a parsed WHERE clause: a left operand, an operator and a right operand,
 * which may be a literal, a value list or a subquery. ExpressionUtils builds these for
 * comparisons, IN and IS NULL.
 */
package LorroBex;

public class Comparison extends SqlExpression {

    private SqlExpression left;
    private Operator operator;
    private SqlExpression right;

    public Comparison(SqlExpression left, Operator operator, SqlExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public SqlExpression getLeft() {
        return this.left;
    }

    public SqlExpression getRight() {
        return this.right;
    }

    @Override
    public Operator getOperator() {
        return this.operator;
    }
}
