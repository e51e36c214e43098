/*
 * Names the two kinds of clause: the column list and the criteria.
 */
package LorroBex;

public enum ClauseType {
    COLUMNS, CRITERIA
}
