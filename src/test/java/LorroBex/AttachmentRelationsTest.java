/*
 * Checks how AttachmentSubqueryBuilder turns a query's WHERE clause into relations from an
 * attachment table to its parent table. The builder must accept a whole AND expression, then build
 * one relation naming the key columns on both sides. When a key column is compared with = or IN,
 * that relation also gets a subquery condition on the parent. The test also covers the rate
 * schedule resolver and SingleValueResolver's errors for zero or several values.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AttachmentRelationsTest {
    /**
     * Two parent key columns and one ordinary column, Title, which never reaches a condition.
     */
    static final TableInfo COLUMNS = new TableInfo(new MetadataEntry[] {new MetadataEntry("ReceivablesInvoicesCustomerTransactionId", null),
        new MetadataEntry("ReceivablesInvoicesUniqId", null), new MetadataEntry("Title", null)});
    /**
     * The expected start of every subquery condition: the attachment table's two key columns as a
     * tuple IN a select of the matching parent columns, all lower case and fully qualified. Each
     * case appends its own comparison and a closing parenthesis.
     */
    static final String BASE = "WHERE ([Cdata].[Financials].[receivablesinvoicesattachments].[receivablesinvoicesuniqid], "
        + "[Cdata].[Financials].[receivablesinvoicesattachments].[receivablesinvoicescustomertransactionid]) IN (SELECT "
        + "[Cdata].[Financials].[receivablesinvoices].[customertransactionuniqid], [Cdata].[Financials].[receivablesinvoices].[customertransactionid] "
        + "FROM [Cdata].[Financials].[receivablesinvoices] where ";

    static SqlExpression where(String condition) throws LoadException {
        // Parsing a full SELECT yields the same criteria tree the builder sees in a real query.
        return new QueryDefinition("SELECT * FROM ReceivablesInvoicesAttachments WHERE " + condition).getStatement().getCriteria();
    }

    /**
     * Every case checks that the builder takes the AND as a whole yet refuses each side alone, and
     * the criteria must reach accepts before buildRelations is called.
     */
    static ArrayList<QueryPlan.Relation> relations(String condition, String table) throws LoadException {
        AttachmentSubqueryBuilder builder = new AttachmentSubqueryBuilder(null, null);
        SqlExpression and = where(condition);
        assertTrue(builder.accepts(and, COLUMNS));
        assertFalse(builder.accepts(((LogicalExpression) and).getLeft(), COLUMNS));
        assertFalse(builder.accepts(((LogicalExpression) and).getRight(), COLUMNS));
        return builder.buildRelations(table);
    }

    @Test
    void criteriaGiveTheAttachmentRelations() throws Exception {
        ArrayList<QueryPlan.Relation> equal = relations("ReceivablesInvoicesCustomerTransactionId = '100' AND Title > 'a'", "ReceivablesInvoicesAttachments");
        assertEquals(1, equal.size());
        // The key column's table prefix is dropped and its name lower-cased, and Title > 'a' adds
        // nothing to the condition.
        assertEquals(BASE + "customertransactionid='100')", equal.get(0).condition);
        assertEquals(BASE + "customertransactionuniqid IN ('a','O''B'))",
            relations("[ReceivablesInvoicesUniqId] IN ('a', 'O''B') AND Title = 'x'", "receivablesinvoicesattachments").get(0).condition);
        AttachmentSubqueryBuilder text = new AttachmentSubqueryBuilder(null, null);
        // A single value holding comma-separated text is split, trimmed and quoted, so a, 'O''B'
        // gives the same IN list as two separate literals.
        text.accepts(new Comparison(new ColumnReference(null, "ReceivablesInvoicesUniqId", null, null), Operator.IN, new TypedValue("a, 'O''B'")), COLUMNS);
        assertEquals(BASE + "customertransactionuniqid IN ('a','O''B'))", text.buildRelations("receivablesinvoicesattachments").get(0).condition);

        // A > comparison is not pushed down, so the condition is null while the relation still
        // names both tables' columns. selectColumns lists the parent's columns in the opposite
        // order to referencedColumns.
        QueryPlan.Relation none = relations("Title = 'x' AND ReceivablesInvoicesCustomerTransactionId > 5", "receivablesinvoicesnotes").get(0);
        assertArrayEquals(new String[] {"receivablesinvoicesuniqid", "receivablesinvoicescustomertransactionid"}, none.columns);
        assertEquals("receivablesinvoices", none.table);
        assertArrayEquals(new String[] {"customertransactionuniqid", "customertransactionid"}, none.referencedColumns);
        assertArrayEquals(new String[] {"customertransactionid", "customertransactionuniqid"}, none.selectColumns);
        assertNull(none.condition);

        // Rate schedule rates relate to RateSchedules through RateScheduleId, and Invoices has no
        // relation at all.
        QueryPlan.Relation rates = relations("Title = 'x' AND Title = 'y'", "RateSchedulesRates").get(0);
        assertEquals(List.of("RateSchedulesRateScheduleId", "RateSchedules", "RateScheduleId"), List.of(rates.columns[0], rates.table, rates.referencedColumns[0]));
        assertTrue(relations("Title = 'x' AND Title = 'y'", "Invoices").isEmpty());
        // A lone comparison in parentheses is accepted, but an OR is refused.
        assertTrue(new AttachmentSubqueryBuilder(null, null).accepts(where("(Title = 'x')"), COLUMNS));
        assertFalse(new AttachmentSubqueryBuilder(null, null).accepts(where("Title = 'x' OR Title = 'y'"), COLUMNS));
    }

    @Test
    void resolvers() throws Exception {
        // Only the rates table resolves to a level, here tier Ultimate; RateSchedules itself gives
        // null.
        Object level = new RateScheduleValueResolver().resolveValue(new ResolverContext(), new TableRef(null, null, "rateschedulesrates"), "RateSchedulesRateScheduleId");
        assertEquals(RateScheduleLevel.Tier.Ultimate, ((RateScheduleLevel) level).tier);
        assertNull(new RateScheduleValueResolver().resolveValue(new ResolverContext(), new TableRef(null, null, "RateSchedules"), "RateSchedulesRateScheduleId"));

        AttributeResolver single = new SingleValueResolver();
        assertEquals("a", single.resolve(new String[] {"a"}, null));
        assertTrue(assertThrows(LoadException.class, () -> single.resolve(new String[] {"a", "b"}, null)).getMessage().startsWith("An array was accessed as a value."));
        // An empty array and an array holding only null give the same does-not-exist message.
        for (String[] missing : new String[][] {{}, {null}}) {
            assertEquals("The value of the attribute could not be accessed: The attribute does not exist.",
                assertThrows(LoadException.class, () -> single.resolve(missing, null)).getMessage());
        }
    }
}
