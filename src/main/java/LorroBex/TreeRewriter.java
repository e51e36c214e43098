/*
 * visitQuery saves clauseType and currentStatement, sets them for each phase, and restores them at
 * the end, so a nested visit started from an override leaves the outer values in place. Subclasses
 * override the protected hooks, which in this class return their input unchanged.
 */
package LorroBex;

/** Walks a statement: its table, the items of its columns clause, then its criteria; subclasses rewrite what they visit. */
public abstract class TreeRewriter {

    protected ClauseType clauseType;
    protected SqlStatement currentStatement;

    public void visitQuery(SqlStatement statement) throws Exception {
        ClauseType outerClause = this.clauseType;
        SqlStatement outerStatement = this.currentStatement;
        this.currentStatement = statement;
        // The table is rewritten while clauseType still holds the caller's value, since it is only
        // set to COLUMNS afterward.
        if (statement.table != null) {
            statement.table = rewriteTableRef(statement.table);
        }
        this.clauseType = ClauseType.COLUMNS;
        for (int i = 0; i < statement.columns.size(); i++) {
            // An override of parameterizeLiteral must return a SelectColumn for column items, or
            // this cast fails.
            statement.columns.set(i, (SelectColumn) parameterizeLiteral(statement.columns.get(i)));
        }
        this.clauseType = ClauseType.CRITERIA;
        if (statement.criteria != null) {
            statement.criteria = rewriteExpression(statement.criteria);
        }
        this.clauseType = outerClause;
        this.currentStatement = outerStatement;
    }

    protected TableRef rewriteTableRef(TableRef table) throws Exception {
        return table;
    }

    protected SqlExpression parameterizeLiteral(SqlExpression expression) throws Exception {
        return expression;
    }

    protected SqlExpression rewriteExpression(SqlExpression expression) throws Exception {
        if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) expression;
            // A new node is built from the rewritten children rather than changing the old one in
            // place.
            return new LogicalExpression(logical.getLogicType(), rewriteExpression(logical.getLeft()), rewriteExpression(logical.getRight()));
        }
        if (expression instanceof GroupExpression) {
            return new GroupExpression(rewriteExpression(((GroupExpression) expression).getInner()));
        }
        // Any other node, such as a comparison, is returned as is; a subclass rewrites those by
        // overriding this method.
        return expression;
    }
}
