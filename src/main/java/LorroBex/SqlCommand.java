/*
 * Pairs a query definition with an integer command type; both are set once and only read
 * afterwards.
 */
package LorroBex;

public class SqlCommand {

    private QueryDefinition query;
    private int commandType;

    public SqlCommand(QueryDefinition query, int commandType) {
        this.query = query;
        this.commandType = commandType;
    }

    public QueryDefinition getQuery() {
        return this.query;
    }

    public int getCommandType() {
        return this.commandType;
    }
}
