/*
 * Describes one table source: a named table, or a subquery with its joins, join condition, alias
 * and hints. Each with overload sets one field on the same instance and returns it, so calls can
 * be chained, and build returns that instance unchanged. The overloads differ only in argument
 * type, so a null argument must be cast to pick one.
 */
package LorroBex;

public class TableRef {

    private String catalog;
    private String schema;
    private String name;
    private String alias;
    private SqlStatement subquery;
    private TableRef[] joins;
    private SqlExpression joinCondition;
    private String[] hints;

    public TableRef(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    /**
     * Equivalent to the constructor; it starts the chain of with calls.
     */
    public static TableRef builder(String catalog, String schema, String name) {
        return new TableRef(catalog, schema, name);
    }

    public TableRef with(String alias) {
        this.alias = alias;
        return this;
    }

    public TableRef with(SqlStatement subquery) {
        this.subquery = subquery;
        return this;
    }

    /**
     * The array is stored as given, so later changes to it show through getJoins.
     */
    public TableRef with(TableRef[] joins) {
        this.joins = joins;
        return this;
    }

    public TableRef with(SqlExpression joinCondition) {
        this.joinCondition = joinCondition;
        return this;
    }

    public TableRef with(String[] hints) {
        this.hints = hints;
        return this;
    }

    /**
     * Returns this, not a copy: any later with call also changes a reference that has already been
     * built.
     */
    public TableRef build() {
        return this;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public SqlStatement getSubquery() {
        return this.subquery;
    }

    public TableRef[] getJoins() {
        return this.joins;
    }

    public SqlExpression getJoinCondition() {
        return this.joinCondition;
    }

    public String[] getHints() {
        return this.hints;
    }
}
