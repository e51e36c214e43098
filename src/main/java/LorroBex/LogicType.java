/*
 * Two ways of joining a pair of conditions: And or Or.
 */
package LorroBex;

public enum LogicType {
    And, Or
}
