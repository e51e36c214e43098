/*
 * Prepares a column source from the request context, the query and its parameters.
 */
package LorroBex;

public interface ColumnSource {
    void initialize(RequestContext context, QueryDefinition query, ParameterSource parameters) throws LoadException;
}
