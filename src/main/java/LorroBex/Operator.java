/*
 * Comparison operators, each holding the SQL text it is written as, from = to IS NOT.
 */
package LorroBex;

public enum Operator {
    EQUAL("="), NOT_EQUAL("<>"), SMALLER("<"), SMALLER_EQUAL("<="), BIGGER(">"), BIGGER_EQUAL(">="),
    LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT");

    final String sql;

    Operator(String sql) {
        this.sql = sql;
    }
}
