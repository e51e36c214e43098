/*
 * Builds JSON request bodies with MetadataKeys.buildInsertValues from maps of column to value,
 * using Invoices columns read once from a stub server. The tests check how values are typed,
 * nested arrays taken from temp tables or JSON text, column renaming, and the errors for read-only
 * columns, aggregate updates and bad dates. A last test checks that writeRows copies rows into a
 * page and records how many were affected.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InsertPayloadTest extends StandInTest {
    /**
     * Loaded once in loadInvoices and shared by every test.
     */
    static ServerSession session;
    static ColumnSet invoices;

    @BeforeAll
    static void loadInvoices() throws Exception {
        session = session(server, "");
        invoices = TableUtils.getColumns(session, session.getCatalog(), "Financials", "Invoices");
    }

    /**
     * Takes alternating column and value arguments. A column is either a MetadataEntry as given or
     * a name looked up among the Invoices columns, and the map key is the lower-cased column name.
     */
    static Hashtable<String, ColumnValue> data(Object... pairs) throws Exception {
        Hashtable<String, ColumnValue> data = new Hashtable<String, ColumnValue>();
        for (int i = 0; i < pairs.length; i += 2) {
            MetadataEntry column = pairs[i] instanceof MetadataEntry ? (MetadataEntry) pairs[i] : invoices.findColumn((String) pairs[i]);
            data.put(column.getName().toLowerCase(), new ColumnValue(column, (String) pairs[i + 1]));
        }
        return data;
    }

    /**
     * Builds a standalone column with a type code, a read-only flag, and properties given as a
     * flat list of names and values.
     */
    static MetadataEntry column(String name, int type, boolean readOnly, String... properties) {
        return new MetadataEntry(0, null, null, "Invoices", null, name, null, type, 0, 0, 0, 0, false, false, readOnly, true, true, false,
                false, null, null, Arrays.asList(properties));
    }

    /**
     * Strips the outer braces and splits on commas, so it suits only flat objects whose values
     * hold no commas. Comparing sets makes member order irrelevant.
     */
    static Set<String> members(String json) {
        return Set.of(json.substring(1, json.length() - 1).split(","));
    }

    @Test
    void insertBody() throws Exception {
        String json = MetadataKeys.buildInsertValues("/json/", data("InvoiceNumber", "INV-9", "InvoiceAmount", "12.5", "InvoiceDate", "2024-01-31"),
                session, "Invoices", "insert");
        // The amount is written as a bare number, while the text and the date stay quoted.
        assertEquals(Set.of("\"InvoiceNumber\":\"INV-9\"", "\"InvoiceAmount\":12.5", "\"InvoiceDate\":\"2024-01-31\""), members(json));
    }

    @Test
    void tempTableRows() throws Exception {
        // An empty temp table gives an empty array.
        assertEquals("{\"invoiceLines\":[]}", MetadataKeys.buildInsertValues("/json/", data("invoiceLines", "InvoicesInvoiceLines#TEMP"), session, "Invoices", "insert"));
        List<ResultRow> inserted = ProviderOperationCaller.call(session, "INSERT INTO InvoicesInvoiceLines#TEMP (LineNumber, LineAmount, Description, CUReferenceNumber) VALUES (1, 10, 'Paper', 7)");
        // Inserting into the temp table returns the row with lower-case column names and text
        // values.
        assertEquals(List.of("1", "10", "Paper", "7"), Arrays.asList(inserted.get(0).get("linenumber"), inserted.get(0).get("lineamount"),
                inserted.get(0).get("description"), inserted.get(0).get("cureferencenumber")));
        // The table is named in lower case here, and the row still lands in the same temp table.
        ProviderOperationCaller.call(session, "INSERT INTO invoicesinvoicelines#temp (LineNumber, LineAmount, CUReferenceNumber) VALUES (2, 20.5, 8)");
        // Only LineNumber and LineAmount appear in the nested objects, in insertion order;
        // Description and CUReferenceNumber are left out.
        assertEquals("{\"invoiceLines\":[{\"LineNumber\":1,\"LineAmount\":10},{\"LineNumber\":2,\"LineAmount\":20.5}]}",
                MetadataKeys.buildInsertValues("/json/", data("invoiceLines", "InvoicesInvoiceLines#TEMP"), session, "Invoices", "insert"));
        // Adding a CUReferenceNumber column with value 8 keeps only the temp rows whose
        // CUReferenceNumber is 8, here the second one.
        assertEquals("{\"invoiceLines\":[{\"LineNumber\":2,\"LineAmount\":20.5}]}", MetadataKeys.buildInsertValues("/json/",
                data("invoiceLines", "InvoicesInvoiceLines#TEMP", column("CUReferenceNumber", 4, false), "8"), session, "Invoices", "insert"));
    }

    @Test
    void insertRulesAndErrors() throws Exception {
        // In an update, each column is written under its other:cudcolumnname name. Parent is
        // read-only but marked as a foreign key, and it still appears, as ParentId with the number
        // 5.
        String stamp = MetadataKeys.buildInsertValues("/json/", data(column("Stamp", 93, false, "other:cudcolumnname", "Stamp"), "2024-01-31 10:20:30",
                column("Parent", 4, true, "other:cudcolumnname", "ParentId", "other:isforeignkey", "true"), "5"), session, "Invoices", "update");
        assertEquals(2, members(stamp).size());
        assertTrue(members(stamp).contains("\"ParentId\":5"), stamp);
        // The timestamp gains milliseconds and a four-digit zone offset of either sign, so the
        // pattern accepts any offset.
        assertTrue(stamp.matches(".*\"Stamp\":\"2024-01-31T10:20:30\\.000[+-]\\d{4}\".*"), stamp);
        assertEquals("{\"invoiceLines\":[{\"LineNumber\":3}]}",
                MetadataKeys.buildInsertValues("/json/", data("invoiceLines", "[{\"LineNumber\":3}]"), session, "Invoices", "insert"));

        LoadException readOnly = assertThrows(LoadException.class, () -> MetadataKeys.buildInsertValues("/json/", data("InvoiceId", "1"), session, "Invoices", "insert"));
        // InvoiceId is read-only among the loaded Invoices columns, so inserting it is refused.
        assertEquals("Read only column InvoiceId cannot be inserted or updated.", readOnly.getMessage());
        LoadException aggregate = assertThrows(LoadException.class,
                () -> MetadataKeys.buildInsertValues("/json/", data("invoiceLines", "[]"), session, "Invoices", "update"));
        // Aggregate columns are refused on update, even with an empty array.
        assertEquals("The update operation on aggregate columns is not supported. Please use operations on child tables to update the aggregates.", aggregate.getMessage());
        LoadException date = assertThrows(LoadException.class, () -> MetadataKeys.buildInsertValues("/json/", data("InvoiceDate", "soon"), session, "Invoices", "insert"));
        // "soon" is not a date, so the insert fails with a parse error that quotes it.
        assertEquals("Error parsing Date [soon].", date.getMessage());
    }

    @Test
    void affectedRows() throws Exception {
        PageData page = new PageData(session);
        HashMap<String, Integer> columns = new HashMap<String, Integer>();
        columns.put("Id", 0);
        columns.put("Name", 1);
        // The map gives each column's index into a row vector, so the row ("2", "b") yields Id 2
        // and Name b.
        MetadataKeys.writeRows(page, new ArrayList<Vector>(List.of(new Vector<String>(List.of("1", "a")), new Vector<String>(List.of("2", "b")))), columns);
        // The affected row count is stored as the text "2".
        assertEquals("2", page.getAttribute("@affectedrows"));
        assertEquals(2, page.getRows().size());
        assertEquals(List.of("2", "b"), List.of(page.getRows().get(1).get("Id"), page.getRows().get(1).get("Name")));
    }
}
