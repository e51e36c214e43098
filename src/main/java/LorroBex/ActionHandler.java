/*
 * Callback that processes a query with its request context and parameters.
 */
package LorroBex;

public interface ActionHandler {
    void process(RequestContext context, QueryDefinition query, ParameterSource parameters) throws LoadException;
}
