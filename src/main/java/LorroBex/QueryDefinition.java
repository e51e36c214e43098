package LorroBex;

/** The parsed statement a handler runs for; the metadata handlers get none. Text the parser can't read stays unparsed. */
public class QueryDefinition {

    private String sql;
    private SqlStatement statement;

    public QueryDefinition(String sql) {
        this.sql = sql;
        // Blank text is never parsed and leaves the statement null.
        if (!isEmpty()) {
            try {
                this.statement = ExpressionUtils.parseStatement(new SqlTokenizer(sql));
            } catch (LoadException e) {
                this.statement = null;
            }
        }
    }

    public boolean isEmpty() {
        return this.sql == null || this.sql.trim().length() == 0;
    }

    public StatementType getStatementType() {
        return this.statement == null ? StatementType.UNPARSED : this.statement.getType();
    }

    public SqlStatement getStatement() {
        return this.statement;
    }
}
