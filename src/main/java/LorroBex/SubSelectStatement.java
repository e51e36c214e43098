/*
 * Marks a statement that carries an inner statement, returned by getSubSelect.
 */
package LorroBex;

public interface SubSelectStatement {

    SqlStatement getSubSelect();
}
