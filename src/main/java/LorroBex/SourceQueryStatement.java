/*
 * Implemented by statements that carry a source query, to expose that query.
 */
package LorroBex;

public interface SourceQueryStatement {

    SqlStatement getSourceQuery();
}
