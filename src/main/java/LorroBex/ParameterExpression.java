/*
 * A column condition: passes the table alias, column and value to ColumnReference with null in the
 * third slot, and keeps its own operator for the overriding getOperator.
 */
package LorroBex;

public class ParameterExpression extends ColumnReference {

    private Operator operator;

    public ParameterExpression(Operator operator, String column, TypedValue value) {
        this(operator, column, null, value);
    }

    public ParameterExpression(Operator operator, String column, String tableAlias, TypedValue value) {
        super(tableAlias, column, null, value);
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return this.operator;
    }
}
