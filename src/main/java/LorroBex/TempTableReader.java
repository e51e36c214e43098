package LorroBex;

import java.util.ArrayList;
import java.util.Hashtable;

/** The rows of the temporary tables (name#TEMP) of a connection, which an aggregate column of an insert refers to. */
public class TempTableReader {
    /**
     * The key is the connection id, "/", and the lower-cased table name, so only the table name is
     * matched case-insensitively.
     */
    public static final Hashtable<String, ArrayList<ResultRow>> tables = new Hashtable<String, ArrayList<ResultRow>>();

    public static ResultRow[] readRows(String connectionId, String tempTable, String column, String table, boolean strict, boolean keepRows) throws Exception {
        ArrayList<ResultRow> rows = tables.get(connectionId + "/" + tempTable.toLowerCase());
        // An unknown table gives an empty array, never null.
        return rows == null ? new ResultRow[0] : rows.toArray(new ResultRow[0]);
    }
}
