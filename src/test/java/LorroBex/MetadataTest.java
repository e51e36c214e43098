/*
 * Runs SQL statements through ProviderOperationCaller.call against sessions aimed at
 * ErpStubServer. It checks the rows produced for sys_tables and sys_tablecolumns, the HTTP
 * requests recorded by the stub, and how failures are turned into exceptions. byColumn indexes
 * result rows by one column so single tables or columns can be looked up. The last test drives the
 * JsonRowReader from MetadataKeys.createWriter directly, showing how repeat paths turn nested JSON
 * into rows.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MetadataTest extends StandInTest {
    static ServerSession session() {
        // The empty string adds no connection options, unlike the IncludeCustomObjects session
        // used below.
        return session(server, "");
    }

    static Map<String, ResultRow> byColumn(List<ResultRow> rows, String column) {
        Map<String, ResultRow> map = new HashMap<>();
        // Rows are keyed by that column's text, and a later row with the same value replaces an
        // earlier one.
        rows.forEach(r -> map.put(r.get(column), r));
        return map;
    }

    @Test
    void tablesOfASchema() throws Exception {
        Map<String, ResultRow> tables = byColumn(ProviderOperationCaller.call(session(), "SELECT * FROM sys_tables WHERE SchemaName='Financials'"), "TableName");
        // Listing the tables of a schema takes exactly one request, the list-mode describe.
        assertEquals(1, ErpStubServer.requests.size());
        ErpStubServer.Request describe = ErpStubServer.requests.get(0);
        assertEquals("/fscmRestApi/resources/latest/describe?metadataMode=list&include=all", describe.uri());
        // Basic credentials and the framework version header go on this request.
        assertEquals("Basic YWxpY2U6c2VjcmV0", describe.headers().getFirst("Authorization"));
        assertEquals("9", describe.headers().getFirst("REST-Framework-Version"));

        // Child resources are listed as VIEWs named parent plus child. The parent is given in
        // other:parenttable, and other:relativexpath holds two ';'-separated paths, the same form
        // the reader test passes to createWriter.
        ResultRow values = tables.get("ValueSetsvalues");
        assertEquals("VIEW", values.get("TableType"));
        assertEquals("valueSets", values.get("other:parenttable"));
        assertEquals("values", values.get("other:childapiname"));
        assertEquals("/json/items/;/json/items/values/items/", values.get("other:relativexpath"));
        assertEquals("/json/Resources/valueSets/children/values/", values.get("other:metadataxpath"));
        // Top-level resources select by their own resource name and have no parent.
        assertEquals("cashBanks", tables.get("CashBanks").get("other:select"));
        assertNull(tables.get("CashBanks").get("other:parenttable"));
        ResultRow invoices = tables.get("Invoices");
        assertEquals("TABLE", invoices.get("TableType"));
        // The update path carries an {invoiceuniqid} placeholder, and InvoiceId is the unique id.
        assertEquals("invoices/{invoiceuniqid}", invoices.get("other:update"));
        assertEquals("InvoiceId", invoices.get("other:uniqueids"));
        // Finders is marked internal, and its select template is filled with a view name.
        assertEquals("true", tables.get("Finders").get("other:isinternal"));
        assertEquals("{viewname}/describe", tables.get("Finders").get("other:select"));
        assertFalse(tables.containsKey("ZzOther"));

        // An unknown schema gives no rows, and the request count stays at 1, so the earlier
        // listing is reused.
        assertTrue(ProviderOperationCaller.call(session(), "SELECT * FROM sys_tables WHERE SchemaName='foo'").isEmpty());
        assertEquals(1, ErpStubServer.requests.size());
        // LIMIT 2 cuts the rows, and the alias renames the only column to t.
        ArrayList<ResultRow> two = ProviderOperationCaller.call(session(), "SELECT TableName AS t FROM sys_tables WHERE SchemaName='Financials' LIMIT 2");
        assertEquals(2, two.size());
        assertEquals(List.of("t"), List.of(two.get(1).getColumnNames()));
    }

    @Test
    void customObjectsAreDescribed() throws Exception {
        Map<String, ResultRow> tables = byColumn(ProviderOperationCaller.call(session(server, ";IncludeCustomObjects=true"),
            "SELECT * FROM sys_tables WHERE SchemaName='Financials'"), "TableName");
        // With IncludeCustomObjects, the custom object selects by a full URL built from the test
        // url without its first four characters, and it gets its own describe request.
        assertEquals(url.substring(4) + "fscmRestApi/resources/latest/storeNotes_c", tables.get("StoreNotes_c").get("other:select"));
        assertTrue(ErpStubServer.requests.stream().anyMatch(r -> r.uri().equals("/fscmRestApi/resources/latest/storeNotes_c/describe")));
        // Built-in tables keep their relative select.
        assertEquals("cashBanks", tables.get("CashBanks").get("other:select"));
    }

    @Test
    void columnsOfTables() throws Exception {
        Map<String, ResultRow> columns = byColumn(ProviderOperationCaller.call(session(),
            "SELECT * FROM sys_tablecolumns WHERE TableName='ValueSets' AND SchemaName='Financials'"), "ColumnName");
        // Columns come from the table's own describe request.
        assertTrue(ErpStubServer.requests.stream().anyMatch(r -> r.uri().equals("/fscmRestApi/resources/latest/valueSets/describe")));
        assertEquals(List.of("Description", "Finder", "LastUpdateDate", "ValueSetCode", "ValueSetId"), columns.keySet().stream().sorted().toList());
        ResultRow id = columns.get("ValueSetId");
        // ValueSetId is an integer key and read-only, filtered under its own name and reached
        // through the PrimaryKey finder.
        assertEquals(List.of("integer", "true", "true"), List.of(id.get("SystemDataType"), id.get("IsKey"), id.get("IsReadOnly")));
        assertEquals("ValueSetId", id.get("other:filtername"));
        assertEquals("PrimaryKey=ValueSetId", id.get("other:findernamemap"));
        assertEquals("=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", id.get("other:supportedoperators"));
        // LastUpdateDate is the time check column, and Description cannot be queried.
        assertEquals("true", columns.get("LastUpdateDate").get("other:isTimeCheckColumn"));
        assertEquals("false", columns.get("Description").get("other:queryable"));
        // The Finder column allows only = and is kept out of select.
        assertEquals("=", columns.get("Finder").get("other:supportedoperators"));
        assertEquals("true", columns.get("Finder").get("other:excludeselect"));

        // Counting requests first lets the next check show that the child table costs only one
        // more request.
        int requests = ErpStubServer.requests.size();
        Map<String, ResultRow> child = byColumn(ProviderOperationCaller.call(session(),
            "SELECT * FROM sys_tablecolumns WHERE TableName='valuesetsvalues' AND SchemaName='Financials'"), "ColumnName");
        assertEquals(requests + 1, ErpStubServer.requests.size(), "the tables listing is loaded once");
        // The child gains the parent's key as ValueSetsValueSetId. It is a key and a foreign key
        // back to valueSets, with ValueSetId as its internal name.
        ResultRow parentKey = child.get("ValueSetsValueSetId");
        assertEquals(List.of("true", "true", "valueSets", "ValueSetId"), List.of(parentKey.get("IsKey"),
            parentKey.get("other:isforeignkey"), parentKey.get("other:exporterParent"), parentKey.get("other:internalname")));
        // The child's own columns filter with a values. prefix.
        assertEquals("values.ValueId", child.get("ValueId").get("other:filtername"));

        Map<String, ResultRow> finders = byColumn(ProviderOperationCaller.call(session(),
            "SELECT * FROM sys_tablecolumns WHERE TableName='Finders' AND SchemaName='Financials'"), "ColumnName");
        // Nested finder attributes get a dotted internal name, and Finders has exactly four
        // columns.
        assertEquals("attributes.name", finders.get("AttributeFinderColumn").get("other:internalname"));
        assertEquals(4, finders.size());
    }

    @Test
    void connectionErrors() {
        // A rejected password becomes a LoadException whose code reads "401".
        LoadException wrong = assertThrows(LoadException.class, () -> ProviderOperationCaller.call(
            new ServerSession(url + ";User=alice;Password=nope"), "SELECT * FROM sys_tables WHERE SchemaName='Financials'"));
        assertEquals("Invalid user name or password.", wrong.getMessage());
        assertEquals("401", ExceptionUtils.getCode(wrong));
        // With no credentials the call fails with code 327683. The noneMatch check below shows
        // that no recorded request went out without an Authorization header.
        LoadException none = assertThrows(LoadException.class, () -> ProviderOperationCaller.call(
            new ServerSession(url), "SELECT * FROM sys_tables WHERE SchemaName='Financials'"));
        assertEquals("Username and Password must be specified.", none.getMessage());
        assertEquals(327683, none.getInfo().getCode());
        assertTrue(ErpStubServer.requests.stream().noneMatch(r -> r.headers().getFirst("Authorization") == null));
        // An unknown table name raises TableNotFoundException rather than LoadException.
        assertThrows(TableNotFoundException.class, () -> ProviderOperationCaller.call(session(),
            "SELECT * FROM sys_tablecolumns WHERE TableName='NoSuchTable' AND SchemaName='Financials'"));
        // A DELETE is refused with a LoadException.
        LoadException noRoute = assertThrows(LoadException.class, () -> ProviderOperationCaller.call(session(), "DELETE FROM Invoices WHERE InvoiceId = 1"));
        assertTrue(noRoute.getMessage().startsWith("The statement has no route here"));
    }

    @Test
    void serverErrors() throws Exception {
        // The tables listing is loaded first, and then executeRequest on the unknown path
        // nosuch/describe is turned into TableNotFoundException.
        ProviderOperationCaller.call(session(), "SELECT * FROM sys_tables WHERE SchemaName='Financials'");
        PageData page = new PageData(session());
        JsonRowReader reader = MetadataKeys.createWriter(page, null, "/json/items", false);
        assertThrows(TableNotFoundException.class, () -> MetadataKeys.executeRequest(session(), reader, "nosuch/describe", true));
    }

    @Test
    void readerPairsNestedElements() throws Exception {
        PageData page = new PageData(null);
        List<Map<String, String>> rows = new ArrayList<>();
        // The callback runs once per row and copies the row's columns into a plain map.
        JsonRowReader reader = MetadataKeys.createWriter(page, p -> {
            Map<String, String> row = new HashMap<>();
            for (String key : p.getRow().getColumnNames()) {
                row.put(key, p.getRow().get(key));
            }
            rows.add(row);
        }, "/json/finders/;/json/finders/attributes", false);
        reader.read("{\"finders\":[{\"name\":\"PrimaryKey\",\"attributes\":[{\"name\":\"Id\",\"type\":\"integer\"},{\"name\":\"Code\",\"type\":null}],"
            + "\"links\":[{\"href\":\"a\"},{\"href\":\"b\"}]},{\"name\":\"Empty\",\"attributes\":[]}]}");
        // PrimaryKey yields two rows, one each for Id and Code, and Empty, with an empty
        // attributes array, still yields one row holding only the finder fields.
        assertEquals(3, rows.size());
        // The inner name lands at attributes.name while type stays bare. links, which is not a
        // repeat path, is flattened with each element's index.
        assertEquals(Map.of("name", "PrimaryKey", "attributes.name", "Id", "type", "integer", "links.0.href", "a", "links.1.href", "b"), rows.get(0));
        assertTrue(rows.get(1).containsKey("type"));
        // A JSON null keeps the key with a null value, unlike parseKeys, which gives an empty
        // string.
        assertNull(rows.get(1).get("type"));
        assertEquals(Map.of("name", "Empty"), rows.get(2));

        rows.clear();
        // setRepeatPaths swaps the paths on the same reader, here to an array of plain strings.
        reader.setRepeatPaths(new String[] {"/json/finders/", "/json/finders/tags"});
        reader.read("{\"finders\":[{\"name\":\"A\",\"tags\":[\"x\",\"y\"]}]}");
        // Each scalar element becomes its own row, keyed by its index and carrying the finder's
        // name.
        assertEquals(List.of(Map.of("name", "A", "tags.0", "x"), Map.of("name", "A", "tags.1", "y")), rows, "scalar elements matched inside an element");
    }
}
