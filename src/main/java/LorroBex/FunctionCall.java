/*
 * A select column that calls a named function, holding its argument expressions.
 */
package LorroBex;

public class FunctionCall extends SelectColumn {

    final SqlExpression[] args;

    public FunctionCall(String name, SqlExpression[] args, String alias) {
        super(name, alias);
        this.args = args;
    }
}
