/*
 * A marker interface for evaluation contexts; it declares no methods.
 */
package LorroBex;

public interface EvalContext {
}
