package LorroBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Visits the WHERE clause of a statement node by node and keeps the criteria that the relations of a table can use,
 * under the lower-case column name. accepts is true for the nodes to descend into (AND and parentheses).
 */
public abstract class FilterCriteriaVisitor {
    /**
     * Keyed by the normalized column name, so a later comparison on the same column replaces an
     * earlier one.
     */
    protected Hashtable<String, ColumnCriteria> criteria = new Hashtable<String, ColumnCriteria>();

    public FilterCriteriaVisitor(ServerSession session, RequestContext request) {
    }

    /** The relations of a table to other tables; none by default. */
    public ArrayList<QueryPlan.Relation> buildRelations(String tableName) {
        return new ArrayList<QueryPlan.Relation>();
    }

    /** Keeps a supported IN list of literals. */
    public boolean accepts(SqlExpression node, TableInfo columns) {
        // Only AND and parentheses are descended into, so no criteria under an OR are ever
        // collected.
        if (node instanceof GroupExpression || node instanceof LogicalExpression && ((LogicalExpression) node).getLogicType() == LogicType.And) {
            return true;
        }
        // Even an = comparison is kept only when its right side is a ValueList.
        if (node instanceof Comparison && isSupportedComparison((Comparison) node, columns) && ((Comparison) node).getRight() instanceof ValueList) {
            List<String> values = new ArrayList<String>();
            for (SqlExpression item : ((ValueList) ((Comparison) node).getRight()).getItems()) {
                // One item that is not a literal drops the whole comparison.
                if (!(item instanceof TypedValue)) {
                    return false;
                }
                values.add(((TypedValue) item).getText());
            }
            // isSupportedComparison has already checked that the left side is a ColumnReference.
            ColumnReference column = (ColumnReference) ((Comparison) node).getLeft();
            ColumnCriteria columnCriteria = new ColumnCriteria();
            columnCriteria.setColumnName(column.getName());
            columnCriteria.setValues(values);
            columnCriteria.setColumnType(column.getColumnType());
            columnCriteria.setOperator(node.getOperator());
            criteria.put(StringUtils.normalizeIdentifier(column.getName()), columnCriteria);
        }
        // Comparisons return false whether kept or not, so their parts are never visited.
        return false;
    }

    /** An = or IN comparison of a column of the table. */
    protected boolean isSupportedComparison(Comparison comparison, TableInfo columns) {
        return (comparison.getOperator() == Operator.EQUAL || comparison.getOperator() == Operator.IN)
                && comparison.getLeft() instanceof ColumnReference && columns.hasColumn(comparison.getLeft().getName());
    }
}
