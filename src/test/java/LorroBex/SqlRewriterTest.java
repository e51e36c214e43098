/*
 * Exercises two visitors that change a parsed statement in place. ParameterBindingRewriter
 * replaces literals with @paramN names and records their typed values in a ParameterSet.
 * PseudoColumnMarker attaches metadata flagging pseudo columns chosen by settings. Both read the
 * static Settings.current, which a test may change, so it is replaced after each test.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SqlRewriterTest {
    @AfterEach
    void resetSettings() {
        Settings.current = new Settings();
    }

    @Test
    void bindLiteralsToParameters() throws Exception {
        RequestContext context = new InvoicesContext();
        QueryDefinition query = new QueryDefinition("UPDATE [Invoice Lines] SET Description = 'x', Amount = 12.5, Status = true,"
                + " InvoiceDate = '2024-03-01', Supplier = NULL WHERE InvoiceId = 5");
        ParameterSet parameters = new ParameterSet();
        new ParameterBindingRewriter(context, parameters).visitQuery(query.getStatement());
        SqlStatement statement = query.getStatement();
        // Spaces inside the bracketed name are dropped from the table name.
        assertEquals("InvoiceLines", statement.getTableName());
        // The four non-null literals get param0 to param3 in SET order. The NULL stays a literal
        // and gets no parameter.
        for (int i = 0; i < 4; i++) {
            assertEquals("@param" + i, statement.getColumns().get(i).getLiteral().getText());
            assertEquals("param" + i, parameters.get(i).getName());
        }
        assertEquals(ValueType.NULL, statement.getColumns().get(4).getLiteral().getType());
        assertEquals("x", parameters.get(0).getValue());
        // Bound values are converted by type: 12.5 to a Double, true to a Boolean, and the date
        // text to a CalendarDate.
        assertEquals(12.5, parameters.get(1).getValue());
        assertEquals(Boolean.TRUE, parameters.get(2).getValue());
        assertEquals("2024-03-01", ((CalendarDate) parameters.get(3).getValue()).format("yyyy-MM-dd"));

        // Reading the values back through the bound parameters gives text, with the date in full
        // timestamp form.
        Hashtable values = new StatementValueCollector(context).collectValues(new SqlCommand(query, 1), parameters);
        assertEquals(5, values.size());
        assertEquals("12.5", values.get("Amount"));
        assertEquals("true", values.get("Status"));
        assertEquals("2024-03-01T00:00:00", values.get("InvoiceDate"));

        ParameterSet taken = new ParameterSet();
        // param0 is already in the set, so the next binding takes param1.
        taken.add(new ParameterDef("param0", "y"));
        SqlStatement insert = new QueryDefinition("INSERT INTO Invoices (Description) VALUES ('x')").getStatement();
        new ParameterBindingRewriter(context, taken).visitQuery(insert);
        assertEquals("@param1", insert.getColumns().get(0).getLiteral().getText());
        SqlStatement unbound = new QueryDefinition("INSERT INTO Invoices (Description) VALUES ('x')").getStatement();
        // With no parameter set, nothing is bound.
        new ParameterBindingRewriter(context, null).visitQuery(unbound);
        assertEquals("x", unbound.getColumns().get(0).getLiteral().getText(), "no parameter set: the literal stays");
    }

    @Test
    void markPseudoColumns() throws Exception {
        // Pseudo columns are listed as Table.Column, so Other.Amount does not apply to Amount in
        // Invoices.
        Settings.current.put(SettingKey.PseudoColumns, "Invoices.Marker, Other.Amount");
        Settings.current.put(SettingKey.PseudoFunctions, "CONTAINS");
        RequestContext context = new InvoicesContext();
        SqlStatement statement = new QueryDefinition("SELECT * FROM Invoices WHERE Marker='x' AND Finder='f' AND Amount>5"
                + " AND CONTAINS(Description)='y' AND InvoiceId IN (SELECT InvoiceId FROM Invoices WHERE Marker=1)").getStatement();
        new PseudoColumnMarker(Settings.current, context.getTableInfos(statement)).visitQuery(statement);
        LogicalExpression and = (LogicalExpression) statement.getCriteria();
        Comparison in = (Comparison) and.getRight();
        // The IN's plain column gets no metadata.
        assertNull(((SelectColumn) in.getLeft()).getMetadata());
        Comparison inner = (Comparison) ((SubqueryExpression) in.getRight()).getQuery().getCriteria();
        // Marking reaches into the subquery's WHERE.
        assertPseudo(true, inner);
        and = (LogicalExpression) and.getLeft();
        // CONTAINS(Description) is marked because CONTAINS is listed under PseudoFunctions.
        assertPseudo(true, (Comparison) and.getRight());
        and = (LogicalExpression) and.getLeft();
        // Amount stays plain, since only Other.Amount is listed.
        assertPseudo(false, (Comparison) and.getRight());
        and = (LogicalExpression) and.getLeft();
        // Finder is marked even though it is not listed.
        assertPseudo(true, (Comparison) and.getRight());
        assertPseudo(true, (Comparison) and.getLeft());

        SqlStatement after = new QueryDefinition("SELECT * FROM Invoices WHERE Id IN (SELECT Id FROM Other) AND Marker = 'x'").getStatement();
        // With null table infos and a subquery before it, the outer Marker is still marked.
        new PseudoColumnMarker(Settings.current, null).visitQuery(after);
        assertPseudo(true, (Comparison) ((LogicalExpression) after.getCriteria()).getRight());
    }

    private static void assertPseudo(boolean pseudo, Comparison comparison) {
        // A column is pseudo only when it has metadata whose IsPseudoColumn entry property is the
        // string true. The column name serves as the failure message.
        ColumnMetadata metadata = ((SelectColumn) comparison.getLeft()).getMetadata();
        assertEquals(pseudo, metadata != null && "true".equals(metadata.getEntry().getProperty("IsPseudoColumn")), comparison.getLeft().getName());
    }
}
