package LorroBex;

public class RowFactory {

    /** A new empty row. */
    public static ResultRow createRow() {
        // Each call returns a fresh row, so no instance is ever shared between callers.
        return new ResultRow();
    }
}
