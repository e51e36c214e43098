package LorroBex;

/** The pieces of a query plan that a table's filter criteria give. */
public class QueryPlan {

    /**
     * How a table joins another: its columns match the other table's referenced columns (the lookup reads selectColumns of it),
     * or a WHERE condition restricts it.
     */
    public static class Relation {
        public final String[] columns;
        public final String table;
        public final String[] referencedColumns;
        public final String[] selectColumns;
        public final String condition;

        /**
         * One column matched to one referenced column, with no select columns and no condition.
         */
        public Relation(String column, String table, String referencedColumn) {
            this(new String[]{column}, table, new String[]{referencedColumn}, null, null);
        }

        public Relation(String[] columns, String table, String[] referencedColumns, String[] selectColumns) {
            this(columns, table, referencedColumns, selectColumns, null);
        }

        /**
         * A single-column match that a WHERE condition also restricts.
         */
        public Relation(String column, String table, String referencedColumn, String condition) {
            this(new String[]{column}, table, new String[]{referencedColumn}, null, condition);
        }

        /**
         * The arrays are kept as given, not copied, so later changes to them show through.
         */
        private Relation(String[] columns, String table, String[] referencedColumns, String[] selectColumns, String condition) {
            this.columns = columns;
            this.table = table;
            this.referencedColumns = referencedColumns;
            this.selectColumns = selectColumns;
            this.condition = condition;
        }
    }
}
