/*
 * Checks how QueryDefinition parses SQL text into SqlStatement trees. It covers the statement
 * type, table names with an optional bracketed catalog and schema, select and SET columns, ORDER
 * BY, LIMIT, and WHERE trees made of LogicalExpression, Comparison and GroupExpression nodes. AND
 * binds tighter than OR, and a chain of ANDs nests to the left, which the tests walk node by node.
 * Text that cannot be parsed gives the UNPARSED type and a null statement, not an exception.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest {
    private static SqlStatement parse(String sql) {
        return new QueryDefinition(sql).getStatement();
    }

    /**
     * The right side must be a TypedValue. Its type and raw text are compared, and string text
     * arrives without its quotes.
     */
    private static void assertComparison(SqlExpression node, String column, Operator operator, ValueType type, String text) {
        Comparison comparison = assertInstanceOf(Comparison.class, node);
        assertEquals(column, comparison.getLeft().getName());
        assertEquals(operator, comparison.getOperator());
        assertEquals(type, ((TypedValue) comparison.getRight()).getType());
        assertEquals(text, ((TypedValue) comparison.getRight()).getText());
    }

    @Test
    void parseStatements() {
        QueryDefinition query = new QueryDefinition(
                "SELECT InvoiceNumber FROM Invoices WHERE Amount > 10 AND Supplier = 'Acme' ORDER BY InvoiceNumber DESC LIMIT 5");
        assertEquals(StatementType.SELECT, query.getStatementType());
        SqlStatement select = query.getStatement();
        assertEquals("Invoices", select.getTableName());
        assertInstanceOf(ColumnReference.class, select.getColumns().get(0));
        assertEquals("InvoiceNumber", select.getColumns().get(0).getName());
        LogicalExpression and = assertInstanceOf(LogicalExpression.class, select.getCriteria());
        assertEquals(LogicType.And, and.getLogicType());
        assertComparison(and.getLeft(), "Amount", Operator.BIGGER, ValueType.NUMBER, "10");
        assertComparison(and.getRight(), "Supplier", Operator.EQUAL, ValueType.STRING, "Acme");
        assertEquals("InvoiceNumber", select.getOrderBy().get(0).getColumn());
        assertEquals(SortDirection.Desc, select.getOrderBy().get(0).getDirection());
        // getLimit returns a value object, read here as an int.
        assertEquals(5, select.getLimit().asInt(0));

        SqlStatement update = parse("UPDATE Invoices SET Description = 'x' WHERE InvoiceId = 5");
        assertEquals(StatementType.UPDATE, update.getType());
        // In UPDATE, each SET assignment sits among the columns as a ParameterExpression with
        // EQUAL and its literal.
        ParameterExpression set = assertInstanceOf(ParameterExpression.class, update.getColumns().get(0));
        assertEquals("Description", set.getName());
        assertEquals(Operator.EQUAL, set.getOperator());
        assertEquals("x", set.getLiteral().getText());
        assertComparison(update.getCriteria(), "InvoiceId", Operator.EQUAL, ValueType.NUMBER, "5");

        SqlStatement insert = parse("INSERT INTO Invoices (InvoiceNumber, Amount) VALUES ('INV-1', 10.5)");
        assertEquals(StatementType.INSERT, insert.getType());
        assertEquals("Amount", insert.getColumns().get(1).getName());
        // INSERT pairs columns with VALUES by position, so the second column gets 10.5.
        assertEquals("10.5", insert.getColumns().get(1).getLiteral().getText());

        SqlStatement delete = parse("DELETE FROM [CData].[Financials].[Invoices] WHERE InvoiceId IN (1,2,3)");
        assertEquals(StatementType.DELETE, delete.getType());
        // A bracketed three-part name splits into catalog, schema and table.
        assertEquals("CData", delete.getTable().getCatalog());
        assertEquals("Financials", delete.getTable().getSchema());
        assertEquals("Invoices", delete.getTableName());
        Comparison in = (Comparison) delete.getCriteria();
        assertEquals(Operator.IN, in.getOperator());
        assertEquals(3, ((ValueList) in.getRight()).getItems().length);
        // Each IN item keeps its own literal type.
        assertEquals(ValueType.NUMBER, ((ValueList) in.getRight()).getItems()[2].getLiteral().getType());
    }

    @Test
    void countGroupsAndOperators() {
        SqlStatement count = parse("SELECT COUNT(*) AS Total FROM Invoices WHERE (Status = 'Open' OR Status <> 'Paid') AND Supplier IS NOT NULL");
        CountSelector selector = assertInstanceOf(CountSelector.class, count.getColumns().get(0));
        // COUNT(*) becomes a CountSelector named Count, and the AS name becomes its alias.
        assertEquals("Count", selector.getName());
        assertEquals("Total", selector.getAlias());
        LogicalExpression and = (LogicalExpression) count.getCriteria();
        // Parentheses are kept as a GroupExpression wrapping the inner tree.
        LogicalExpression or = (LogicalExpression) assertInstanceOf(GroupExpression.class, and.getLeft()).getInner();
        assertEquals(LogicType.Or, or.getLogicType());
        assertComparison(or.getRight(), "Status", Operator.NOT_EQUAL, ValueType.STRING, "Paid");
        // IS NOT NULL becomes IS_NOT against a NULL-typed value with null text.
        assertComparison(and.getRight(), "Supplier", Operator.IS_NOT, ValueType.NULL, null);

        SqlExpression where = parse("SELECT * FROM Invoices WHERE Supplier NOT IN ('A','O''Brien') AND Description LIKE 'abc%'"
                + " AND Amount != -3 AND Id <= @id OR Status = 'x' AND Amount = 1").getCriteria();
        // The top node is OR: its left side holds the four ANDed terms before OR, and its right
        // side holds the two after it.
        LogicalExpression top = (LogicalExpression) where;
        assertEquals(LogicType.Or, top.getLogicType());
        assertEquals(LogicType.And, ((LogicalExpression) top.getRight()).getLogicType());
        LogicalExpression left = (LogicalExpression) top.getLeft();
        // @id parses as an UNKNOWN-typed value, which isParameter accepts.
        assertComparison(left.getRight(), "Id", Operator.SMALLER_EQUAL, ValueType.UNKNOWN, "@id");
        assertTrue(ExpressionUtils.isParameter(((Comparison) left.getRight()).getRight()));
        // Each step left goes one AND deeper, since A AND B AND C nests as ((A AND B) AND C).
        left = (LogicalExpression) left.getLeft();
        // != reads as NOT_EQUAL, and -3 keeps its sign as a NUMBER.
        assertComparison(left.getRight(), "Amount", Operator.NOT_EQUAL, ValueType.NUMBER, "-3");
        left = (LogicalExpression) left.getLeft();
        assertComparison(left.getRight(), "Description", Operator.LIKE, ValueType.STRING, "abc%");
        Comparison notIn = (Comparison) left.getLeft();
        assertEquals(Operator.NOT_IN, notIn.getOperator());
        // The doubled quote inside the literal is reduced to one.
        assertEquals("O'Brien", ((ValueList) notIn.getRight()).getItems()[1].getLiteral().getText());
    }

    @Test
    void unparsableTextStaysUnparsed() {
        // A misspelt keyword, a WHERE with nothing after it, a word after the table name, NOT LIKE
        // and empty text all fail to parse.
        for (String sql : new String[] { "SELEC x FROM y", "SELECT a FROM t WHERE", "SELECT a FROM t x", "SELECT a FROM t WHERE a NOT LIKE 'b'", "" }) {
            QueryDefinition query = new QueryDefinition(sql);
            assertEquals(StatementType.UNPARSED, query.getStatementType(), sql);
            assertNull(query.getStatement());
        }
        // A string literal that begins with @ is not a parameter.
        assertFalse(ExpressionUtils.isParameter(new TypedValue(ValueType.STRING, "@x")));
    }

    @Test
    void parseColumn() throws Exception {
        // A dotted name splits into table and column. A bare name has a null table, and empty
        // input gives null.
        ColumnReference column = ExpressionUtils.parseColumn(new SqlTokenizer("Invoices.Finder"));
        assertEquals("Invoices", column.getTableName());
        assertEquals("Finder", column.getName());
        assertNull(ExpressionUtils.parseColumn(new SqlTokenizer("Finder")).getTableName());
        assertNull(ExpressionUtils.parseColumn(new SqlTokenizer("")));
    }
}
