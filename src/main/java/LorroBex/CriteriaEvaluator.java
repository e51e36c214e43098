package LorroBex;

import java.util.regex.Pattern;

/**
 * Checks the WHERE clause of a SELECT on a row the server gave, as the SQL engine that hosts the connector does: comparisons,
 * AND/OR, parentheses, IN and NOT IN, LIKE and IS [NOT] NULL on the columns of the table, the values compared by the column's
 * type. A column marked other:mirror takes the value of the clause's column = value when the row has none. Other conditions
 * (functions, subqueries, parameters) are not checked here.
 */
public class CriteriaEvaluator {
    private final SqlExpression criteria;
    private final AttributeList columns;
    private final boolean byName;

    /** byName: the rows' values are named after the columns, else after the columns' other:internalname. */
    public CriteriaEvaluator(SqlExpression criteria, AttributeList columns, boolean byName) {
        this.criteria = criteria;
        this.columns = columns;
        this.byName = byName;
    }

    /** Whether the clause holds for the row. */
    public boolean matches(ResultRow row) throws LoadException {
        // With a null clause every row matches, because null falls to the "not checked" case.
        return matches(criteria, row);
    }

    /** Sets each mirror column of the row that has no value to the value the clause gives it. */
    public void fillMirrors(ResultRow row) {
        for (Attribute column : columns.getAll()) {
            // A column missing from the row is not added. A value already present is written back
            // unchanged, unless it is empty and the column is a mirror.
            if (row.getColumnMap().containsKey(nameOf(column))) {
                row.setValue(nameOf(column), valueOf(column, row));
            }
        }
    }

    private String nameOf(Attribute column) {
        return byName ? column.getName() : column.getProperty("other:internalname");
    }

    private String valueOf(Attribute column, ResultRow row) {
        String value = row.get(nameOf(column));
        // An empty value counts as missing, and only mirror columns borrow the clause's value for
        // their own name.
        if (StringUtils.isEmpty(value) && StringUtils.toBoolean(column.getProperty("other:mirror"), false)) {
            return TableUtils.findColumnValue(criteria, column.getName());
        }
        return value;
    }

    private boolean matches(SqlExpression condition, ResultRow row) throws LoadException {
        // Brackets change nothing here, because the parser already built the tree by precedence.
        if (condition instanceof GroupExpression) {
            return matches(((GroupExpression) condition).getInner(), row);
        }
        if (condition instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) condition;
            if (logical.getLogicType() == LogicType.And) {
                // AND and OR short-circuit, so the right side is skipped once the left side
                // decides.
                return matches(logical.getLeft(), row) && matches(logical.getRight(), row);
            }
            // Any logic type other than And is treated as Or.
            return matches(logical.getLeft(), row) || matches(logical.getRight(), row);
        }
        // A condition this class cannot check counts as met, so it never drops a row.
        if (!(condition instanceof Comparison) || !(((Comparison) condition).getLeft() instanceof ColumnReference)) {
            return true;
        }
        Comparison comparison = (Comparison) condition;
        Attribute column = columns.get(comparison.getLeft().getName());
        SqlExpression right = comparison.getRight();
        // A column outside this table also counts as met. So does a right side that is a subquery
        // or another column.
        if (column == null || !(right instanceof TypedValue || right instanceof ValueList)) {
            return true;
        }
        String value = valueOf(column, row);
        Operator operator = comparison.getOperator();
        if (operator == Operator.IS || operator == Operator.IS_NOT) {
            // IS NULL holds only for a null value. An empty string fails IS NULL and passes IS NOT
            // NULL.
            return (value == null) == (operator == Operator.IS);
        }
        if (value == null) {
            // A null value fails every other test, including NOT IN and NOT_EQUAL.
            return false;
        }
        if (right instanceof ValueList) {
            boolean found = false;
            for (SqlExpression item : ((ValueList) right).getItems()) {
                TypedValue literal = item.getLiteral();
                // Items that are not literals, or are NULL literals, never match. The loop keeps
                // going past a match.
                found |= literal != null && literal.getText() != null && compare(column, value, literal.getText()) == 0;
            }
            // IN needs at least one match, and NOT IN needs none.
            return found == (operator == Operator.IN);
        }
        String literal = ((TypedValue) right).getText();
        if (literal == null) {
            // A NULL literal fails every comparison except IS and IS NOT.
            return false;
        }
        if (operator == Operator.LIKE) {
            // The match is case-sensitive and must cover the whole value. DOTALL lets the
            // pattern's dots match line breaks too.
            return Pattern.compile(StringUtils.likeToRegex(literal), Pattern.DOTALL).matcher(value).matches();
        }
        // For a number column, value 10 against literal 9 gives a positive order, although as text
        // "10" sorts before "9".
        int order = compare(column, value, literal);
        switch (operator) {
            case EQUAL:
                return order == 0;
            case NOT_EQUAL:
                return order != 0;
            case SMALLER:
                return order < 0;
            case SMALLER_EQUAL:
                return order <= 0;
            case BIGGER:
                return order > 0;
            default:
                // Of the operators the parser produces, only BIGGER_EQUAL is left to reach this
                // branch.
                return order >= 0;
        }
    }

    /** The value against the literal, both read as the column's type: numbers as numbers, dates and datetimes as dates. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Attribute column, String value, String literal) throws LoadException {
        // Both sides go through the same parse with the column's type, so they compare as that
        // type rather than as text.
        Comparable actual = (Comparable) BaseFunction.converter.parse(value, column.getDataType(), 0);
        return actual.compareTo(BaseFunction.converter.parse(literal, column.getDataType(), 0));
    }
}
