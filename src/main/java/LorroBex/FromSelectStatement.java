/*
 * Lets a statement that reads from a nested SELECT return that inner statement.
 */
package LorroBex;

public interface FromSelectStatement {

    SqlStatement getFromSelect();
}
