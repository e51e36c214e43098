/*
 * Kinds of value a TypedValue can be tagged with; UNKNOWN is what its text-only constructor
 * assigns.
 */
package LorroBex;

public enum ValueType {
    NULL, BOOLEAN, NUMBER, STRING, DATETIME, UNKNOWN
}
