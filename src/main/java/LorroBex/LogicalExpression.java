/*
 * A SqlExpression node joining a left and a right child expression with And or Or; all three are
 * set once in the constructor and only read through the getters.
 */
package LorroBex;

public class LogicalExpression extends SqlExpression {

    private LogicType logicType;
    private SqlExpression left;
    private SqlExpression right;

    public LogicalExpression(LogicType logicType, SqlExpression left, SqlExpression right) {
        this.logicType = logicType;
        this.left = left;
        this.right = right;
    }

    public LogicType getLogicType() {
        return this.logicType;
    }

    public SqlExpression getLeft() {
        return this.left;
    }

    public SqlExpression getRight() {
        return this.right;
    }
}
