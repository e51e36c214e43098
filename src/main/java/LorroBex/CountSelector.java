/*
 * A COUNT select item with no arguments; ExpressionUtils makes one for every COUNT call it parses.
 */
package LorroBex;

public class CountSelector extends FunctionCall {

    public CountSelector(String alias) {
        super("Count", new SqlExpression[0], alias);
    }
}
