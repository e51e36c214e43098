/*
 * A column named in a parsed statement, which may be qualified by a table name and may carry a
 * value expression for assignments. The table name decides hasTableAlias and getTableRef. The
 * literal and parameter checks go to the value, and the column type comes from attached metadata.
 */
package LorroBex;

public class ColumnReference extends SelectColumn {

    private String tableName;
    private SqlExpression value;

    public ColumnReference(String tableName, String name, String alias, SqlExpression value) {
        super(name, alias);
        this.tableName = tableName;
        this.value = value;
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    @Override
    public boolean hasTableAlias() {
        // A table name counts only when it is non-empty, so an empty qualifier is treated as none.
        return !StringUtils.isEmpty(this.tableName);
    }

    public SqlExpression getValue() {
        return this.value;
    }

    public TableRef getTableRef() {
        // The table name goes in the third slot of TableRef, the slot that parseTable fills for a
        // bare, unqualified table name.
        return hasTableAlias() ? new TableRef(null, null, this.tableName) : null;
    }

    public int getColumnType() {
        return getMetadata() == null ? 12 : getMetadata().getEntry().getDataType();
    }

    @Override
    public TypedValue getLiteral() {
        return this.value == null ? null : this.value.getLiteral();
    }

    @Override
    public boolean isParameterized() {
        // True only for an untyped literal beginning with @, such as @Id.
        return ExpressionUtils.isParameter(this.value);
    }
}
