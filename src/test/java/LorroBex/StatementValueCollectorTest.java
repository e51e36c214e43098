/*
 * Checks how StatementValueCollector turns an INSERT, UPDATE or DELETE into a Hashtable from
 * column name to value text. The table holds SET and VALUES columns plus equality terms from
 * WHERE, with @names looked up in a ParameterSet. Settings.current switches column-name handling,
 * mapped input and date-literal checks, so it is reset after every test. Connection options are
 * passed as name and value pairs to InvoicesContext.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StatementValueCollectorTest {
    @AfterEach
    void resetSettings() {
        Settings.current = new Settings();
    }

    /**
     * Every case here uses command type 1. The last case in errors() shows that type 4 yields no
     * values.
     */
    private static Hashtable collect(RequestContext context, String sql, ParameterDef... parameters) throws Exception {
        ParameterSet set = new ParameterSet();
        set.addAll(Arrays.asList(parameters));
        return new StatementValueCollector(context).collectValues(new SqlCommand(new QueryDefinition(sql), 1), set);
    }

    private static Hashtable collect(String sql, ParameterDef... parameters) throws Exception {
        return collect(new InvoicesContext(), sql, parameters);
    }

    /**
     * Arguments alternate between key and value.
     */
    private static Hashtable<String, Object> map(Object... pairs) {
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void collectValues() throws Exception {
        // The WHERE equality joins the SET values, with the number given as text.
        assertEquals(map("Description", "x", "InvoiceId", "5"), collect("UPDATE Invoices SET Description = 'x' WHERE InvoiceId = 5"));
        assertEquals(map("InvoiceNumber", "INV-1", "Amount", "10.5", "InvoiceDate", "2024-03-01T00:00:00"),
                collect("INSERT INTO Invoices (InvoiceNumber, Amount, InvoiceDate) VALUES ('INV-1', 10.5, '2024-03-01')"));
        // Each ANDed equality in a DELETE contributes a value.
        assertEquals(map("InvoiceId", "5", "Supplier", "Acme"), collect("DELETE FROM Invoices WHERE InvoiceId = 5 AND Supplier = 'Acme'"));
    }

    @Test
    void strictAndLooseCriteria() throws Exception {
        String or = "DELETE FROM Invoices WHERE InvoiceId = 5 OR InvoiceId = 6";
        // By default an OR in the WHERE contributes no values.
        assertEquals(map(), collect(or));
        RequestContext loose = new InvoicesContext("EnableLooseCriteriaEvaluation", "true");
        // With loose evaluation the OR is read, and only the last value, 6, remains for InvoiceId.
        assertEquals(map("InvoiceId", "6"), collect(loose, or));
        // IN keeps its list as text, and Amount > 3 inside parentheses still gives 3.
        assertEquals(map("Status", "('A','B')", "Amount", "3"), collect(loose, "DELETE FROM Invoices WHERE Status IN ('A', 'B') AND (Amount > 3)"));
    }

    @Test
    void parametersAndRepeatedColumns() throws Exception {
        assertEquals(map("Description", "from param", "InvoiceId", "7"), collect("UPDATE Invoices SET Description = @d WHERE InvoiceId = @id",
                new ParameterDef("d", 12, "from param"), new ParameterDef("id", 4, 7)));
        // An @name that is not in the set drops that column instead of failing.
        assertEquals(map("InvoiceId", "7"), collect("UPDATE Invoices SET Description = @missing WHERE InvoiceId = @id", new ParameterDef("id", 4, 7)));
        // A column assigned twice collects both values in order.
        assertEquals(map("Description", Arrays.asList("a", "b")), collect("UPDATE Invoices SET Description = 'a', Description = 'b'"));
    }

    @Test
    void settings() throws Exception {
        // The #2 suffix is cut to give Amount, unless FlexibleSchema keeps the full name.
        assertEquals(map("Amount", "7"), collect("INSERT INTO Invoices ([Amount#2]) VALUES (7)"));
        Settings.current.put(SettingKey.FlexibleSchema, "true");
        assertEquals(map("Amount#2", "7"), collect("INSERT INTO Invoices ([Amount#2]) VALUES (7)"));
        Settings.current = new Settings();
        Settings.current.put(SettingKey.UseMappedInput, "true");
        // UseMappedInput renames columns to mappednameN, numbered from 1 in column order, and adds
        // map:mappednameN entries holding the real names.
        assertEquals(map("map:mappedname1", "InvoiceNumber", "mappedname1", "INV-1", "map:mappedname2", "Amount", "mappedname2", "10.5"),
                collect("INSERT INTO Invoices (InvoiceNumber, Amount) VALUES ('INV-1', 10.5)"));
        Settings.current = new Settings();
        String date = "UPDATE Invoices SET InvoiceDate = 'soon'";
        // Without SupportsDateLiterals, text that is not a date throws for a date column. With it,
        // the text passes through unchanged.
        assertEquals("Could not convert [soon] to type 91.", assertThrows(LoadException.class, () -> collect(date)).getMessage());
        Settings.current.put(SettingKey.SupportsDateLiterals, "true");
        assertEquals(map("InvoiceDate", "soon"), collect(date));
    }

    @Test
    void errors() throws Exception {
        assertEquals("The column [Nope] does not exist",
                assertThrows(LoadException.class, () -> collect("UPDATE Invoices SET Nope = 1")).getMessage());
        String readOnly = "UPDATE Invoices SET CreatedBy = 'me'";
        assertEquals("Column [CreatedBy] could not be updated. This column is read-only.",
                assertThrows(LoadException.class, () -> collect(readOnly)).getMessage());
        // The option name is given in lower case and still allows the read-only column.
        assertEquals(map("CreatedBy", "me"), collect(new InvoicesContext("allowreadonlycolumnsinupdate", "true"), readOnly));
        // Text that does not parse gives this message.
        assertEquals("Invalid statement for the command type specified.", assertThrows(LoadException.class, () -> collect("FOO BAR")).getMessage());
        assertEquals(map(), new StatementValueCollector(new InvoicesContext())
                .collectValues(new SqlCommand(new QueryDefinition("UPDATE Invoices SET Description = 'x'"), 4), new ParameterSet()));
    }
}
