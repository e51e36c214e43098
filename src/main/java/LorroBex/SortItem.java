/*
 * One ORDER BY entry: a column name and its direction, both fixed at construction.
 */
package LorroBex;

public class SortItem {

    private String column;
    private SortDirection direction;

    public SortItem(String column, SortDirection direction) {
        this.column = column;
        this.direction = direction;
    }

    public String getColumn() {
        return this.column;
    }

    public SortDirection getDirection() {
        return this.direction;
    }
}
