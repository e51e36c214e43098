/*
 * Sort order of a SortItem: Asc for ascending, Desc for descending.
 */
package LorroBex;

public enum SortDirection {
    Asc, Desc
}
