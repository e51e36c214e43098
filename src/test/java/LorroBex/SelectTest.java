/*
 * Runs SELECT and EXEC statements through ProviderOperationCaller against the ErpStubServer
 * started by the base class. Each test checks both the rows returned and the exact REST URLs the
 * server logged. It covers paging, server-side filters, columns, ordering and limits, COUNT
 * through totalResults, finders, and child tables reached by expand or by a fixed path. It also
 * covers conditions that cannot be sent and are instead checked on the rows. The request log is
 * cleared before each test, so dataRequests holds only that test's data calls, in the order sent.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SelectTest extends StandInTest {
    /**
     * Prefix of every expected data URL.
     */
    static final String API = "/fscmRestApi/resources/latest/";
    static ArrayList<ResultRow> select(String sql) throws LoadException {
        // Opens a new session on the shared server with no extra connection properties. Tests that
        // need PageSize build their own session.
        return ProviderOperationCaller.call(session(server, ""), sql);
    }

    /** The data requests sent, without the describes the metadata reads. */
    static List<String> dataRequests() {
        return ErpStubServer.requests.stream().map(ErpStubServer.Request::uri).filter(uri -> !uri.contains("describe")).toList();
    }

    static List<String> values(List<ResultRow> rows, String column) {
        return rows.stream().map(row -> row.get(column)).toList();
    }

    @Test
    void allRowsPageByPage() throws Exception {
        ArrayList<ResultRow> rows = select("SELECT * FROM Financials.Invoices");
        // 250 rows at the default page size of 100 take offsets 0, 100 and 200. The third page
        // holds the last 50, and no fourth request is made.
        assertEquals(List.of(API + "invoices?limit=100&offset=0&onlyData=true", API + "invoices?limit=100&offset=100&onlyData=true",
            API + "invoices?limit=100&offset=200&onlyData=true"), dataRequests());
        assertEquals(250, rows.size());
        ResultRow first = rows.get(0);
        // InvoiceUniqId comes right after InvoiceId and holds the same value, and the child
        // collection invoiceLines is kept as a column.
        assertEquals(List.of("InvoiceId", "InvoiceUniqId", "InvoiceNumber", "InvoiceAmount", "Supplier", "InvoiceDate", "invoiceLines"),
            List.of(first.getColumnNames()));
        assertEquals(List.of("300100", "300100", "150", "Acme", "2024-01-31"), List.of(first.get("InvoiceId"), first.get("InvoiceUniqId"),
            first.get("InvoiceAmount"), first.get("Supplier"), first.get("InvoiceDate")));
        assertEquals("INV-248", rows.get(249).get("InvoiceNumber"));
    }

    @Test
    void filterOrderColumnsAndLimitGoToTheServer() throws Exception {
        ArrayList<ResultRow> rows = select("SELECT InvoiceId, InvoiceAmount AS amount FROM Financials.Invoices WHERE InvoiceAmount > 100 AND Supplier = 'Acme' ORDER BY InvoiceId DESC LIMIT 10");
        // Selected columns go into fields under their source names even when aliased. LIMIT 10 is
        // sent in place of paging, so no offset appears. ORDER BY becomes orderBy=col:desc. WHERE
        // becomes q with AND in lower case and a space after each term, which gives the double
        // %20%20 before each and.
        assertEquals(List.of(API + "invoices?fields=InvoiceId%2CInvoiceAmount&limit=10&onlyData=true&orderBy=InvoiceId%3Adesc"
            + "&q=InvoiceAmount%3E100%20%20and%20Supplier%3D%27Acme%27%20"), dataRequests());
        assertEquals(10, rows.size());
        // The alias, not the source name, becomes the result column name.
        assertEquals(List.of("InvoiceId", "amount"), List.of(rows.get(0).getColumnNames()));
        assertEquals(List.of("300100", "247", "244"), values(rows.subList(0, 3), "InvoiceId"));
        assertEquals(List.of("150", "2470", "2440"), values(rows.subList(0, 3), "amount"));

        // A page with no items ends the read with an empty list rather than an error.
        assertTrue(select("SELECT * FROM Financials.Invoices WHERE Supplier = 'Nobody'").isEmpty(), "an empty page gives no row");
    }

    @Test
    void operatorsInTheQueryParameter() throws Exception {
        ServerSession session = session(server, "");
        // The metadata is loaded once here, so the builders below produce URLs without issuing
        // data requests.
        TableMetadata invoices = TableUtils.getTable(session, "CData", "Financials", "Invoices", true, true);
        AttributeList columns = TableUtils.getColumns(session, "CData", "Financials", "Invoices");
        // Each key is a WHERE clause and each value is the q part it must give. IN, LIKE (with %
        // encoded as %25), <>, IS NULL and IS NOT NULL are sent. NOT IN, and IN on the date
        // column, drop out of q.
        Map<String, String> urls = Map.of(
            "Supplier IN ('Acme','Globex') OR InvoiceAmount IS NOT NULL",
            "q=Supplier%20IN%20%28%27Acme%27%2C%27Globex%27%29%20or%20InvoiceAmount%20is%20not%20null%20",
            "Supplier LIKE 'Ac%' AND InvoiceAmount <> 5", "q=Supplier%20like%20%27Ac%25%27%20%20and%20InvoiceAmount%3C%3E5%20",
            "Supplier NOT IN ('A') AND InvoiceAmount >= 5 AND InvoiceId < 9", "q=InvoiceAmount%3E%3D5%20%20and%20InvoiceId%3C9%20",
            "InvoiceDate IN ('2024-01-31') AND InvoiceDate IS NULL", "q=InvoiceDate%20is%20null%20");
        for (Map.Entry<String, String> expected : urls.entrySet()) {
            SqlStatement statement = new QueryDefinition("SELECT * FROM Invoices WHERE " + expected.getKey()).getStatement();
            SearchSpecBuilder builder = MetadataKeys.createOperation(statement, columns, invoices, StatementType.SELECT);
            builder.prepare();
            // getUrl encodes spaces as +, and the replace lets the expectations use %20
            // throughout. The key serves as the failure message.
            assertEquals("invoices?onlyData=true&" + expected.getValue(), builder.getUrl().replace("+", "%20"), expected.getKey());
        }
    }

    @Test
    void conditionsNotSentAreCheckedOnTheRows() throws Exception {
        // Comments is not sent: the single request has no q, so the match on Comments is made on
        // the returned rows.
        assertEquals(List.of("9001"), values(select("SELECT StandardReceiptId FROM Financials.StandardReceipts WHERE Comments = 'first'"), "StandardReceiptId"));
        assertEquals(List.of(API + "standardReceipts?limit=100&offset=0&onlyData=true"), dataRequests());
        // NOT IN and the OR group with the date comparison stay local, and only the rows passing
        // both are kept.
        assertEquals(List.of("300101", "241", "244", "247"), values(select("SELECT InvoiceId FROM Financials.Invoices WHERE Supplier NOT IN ('Globex')"
            + " AND (InvoiceAmount IS NULL OR InvoiceAmount > 2400 AND InvoiceDate < '2024-03-01')"), "InvoiceId"));
        assertEquals(List.of("1"), values(select("SELECT * FROM Financials.InvoicesinvoiceLines WHERE LineAmount > 60"), "LineNumber"),
            "a child table's q filters the parents");
        // If one side of an OR cannot be sent, the whole OR is checked on the rows, so both
        // receipts match.
        assertEquals(List.of("9001", "9002"), values(select("SELECT StandardReceiptId FROM Financials.StandardReceipts WHERE ReceiptNumber = 'R-2'"
            + " OR Comments = 'first'"), "StandardReceiptId"), "an OR with a side not sent is not sent");
        // With a condition checked locally, LIMIT counts the rows that pass rather than the rows
        // fetched.
        assertEquals(List.of("300101", "2"), values(select("SELECT InvoiceId FROM Financials.Invoices WHERE Supplier NOT IN ('Acme') LIMIT 2"), "InvoiceId"),
            "the first LIMIT rows that hold");
        assertEquals(List.of("2"), values(select("SELECT LineNumber FROM Financials.InvoicesinvoiceLines WHERE LineAmount < 80 LIMIT 1"), "LineNumber"),
            "a child table's LIMIT is not sent");
        // COUNT with a local condition counts the rows that pass on this side.
        assertEquals(List.of("1"), values(select("SELECT COUNT(*) AS n FROM Financials.StandardReceipts WHERE Comments = 'second'"), "n"));
    }

    @Test
    void countFromTotalResults() throws Exception {
        ArrayList<ResultRow> count = select("SELECT COUNT(*) FROM Financials.Invoices WHERE Supplier = 'O''Brien'");
        // COUNT asks for limit=1 and totalResults=true instead of paging through the rows. The
        // doubled quote of the SQL literal stays doubled inside q.
        assertEquals(List.of(API + "invoices?limit=1&onlyData=true&q=Supplier%3D%27O%27%27Brien%27%20&totalResults=true"), dataRequests());
        // Without an alias, the count column is named count.
        assertEquals(List.of("1"), values(count, "count"));
        ArrayList<ResultRow> named = select("SELECT COUNT(*) AS n FROM Financials.Invoices");
        assertEquals(List.of("n"), List.of(named.get(0).getColumnNames()));
        assertEquals(List.of("250"), values(named, "n"));
    }

    @Test
    void finderWithItsColumn() throws Exception {
        ArrayList<ResultRow> rows = select("SELECT * FROM Financials.Invoices WHERE Finder='invoicesFinder' AND InvoiceNumber='INV-1'");
        // Finder='name' together with a column of that finder becomes one finder parameter,
        // name;column=value (with ; encoded as %3B), instead of a q term.
        assertEquals(List.of(API + "invoices?finder=invoicesFinder%3BInvoiceNumber%3DINV-1&limit=100&offset=0&onlyData=true"), dataRequests());
        assertEquals(List.of("1"), values(rows, "InvoiceId"));
    }

    @Test
    void childTableWithItsParentKeys() throws Exception {
        ArrayList<ResultRow> rows = select("SELECT * FROM Financials.InvoicesinvoiceLines");
        // A child table is read through its parent with expand and a q requiring the child's key
        // to be present; each child item becomes a row.
        assertEquals(List.of(API + "invoices?expand=invoiceLines&limit=100&offset=0&onlyData=true&q=invoiceLines.LineNumber%20is%20not%20null"),
            dataRequests());
        assertEquals(List.of("1", "2"), values(rows, "LineNumber"));
        ResultRow toner = rows.get(1);
        // Child rows carry the parent key under the parent table's prefix, plus UniqId columns for
        // the parent and for the line itself.
        assertEquals(List.of("300100", "300100", "2", "50", "Toner"), List.of(toner.get("InvoicesInvoiceId"), toner.get("InvoicesUniqId"),
            toner.get("LineNumberUniqId"), toner.get("LineAmount"), toner.get("Description")));
    }

    @Test
    void childTablePagesKeepTheNamedColumns() throws Exception {
        // PageSize=1 forces one row per page, so the two lines arrive on separate pages.
        ServerSession session = session(server, ";PageSize=1");
        ArrayList<ResultRow> rows = ProviderOperationCaller.call(session,
            "SELECT LineNumber, LineAmount FROM Financials.InvoicesinvoiceLines WHERE InvoicesInvoiceId = 300100");
        assertEquals(List.of("1", "2"), values(rows, "LineNumber"));
        // Later pages keep only the selected columns, in the selected order.
        assertEquals(List.of("LineNumber", "LineAmount"), List.of(rows.get(1).getColumnNames()));
        // LIMIT 1 applies to the single count row, so the count still covers both lines.
        assertEquals(List.of("2"), values(ProviderOperationCaller.call(session, "SELECT COUNT(*) FROM Financials.InvoicesinvoiceLines LIMIT 1"), "count"));
    }

    @Test
    void fixedPathTableFillsItsUniqIds() throws Exception {
        String from = "SELECT * FROM Financials.StandardReceiptsattachments WHERE StandardReceiptsUniqId='9001'";
        // The parent's UniqId is placed in the path standardReceipts/9001/child/attachments
        // instead of in q.
        assertEquals(List.of("71", "72"), values(select(from), "AttachedDocumentId"));
        ArrayList<ResultRow> one = select(from + " AND AttachedDocumentUniqId='72'");
        // Adding the child's UniqId appends it to the path as the item key.
        assertEquals(List.of(API + "standardReceipts/9001/child/attachments?limit=100&offset=0&onlyData=true&q=AttachedDocumentId%20is%20not%20null",
            API + "standardReceipts/9001/child/attachments/72?limit=100&offset=0&onlyData=true&q=AttachedDocumentId%20is%20not%20null"), dataRequests());
        assertEquals(List.of("9001|72|b.txt"), one.stream().map(row -> row.get("StandardReceiptsUniqId") + "|" + row.get("AttachedDocumentUniqId")
            + "|" + row.get("FileName")).toList());
        // DownloadFile finds the row through the attachment table plus comma-separated key names
        // and values given in matching order.
        ResultRow file = select("EXEC DownloadFile AttachmentTableSchemaName='Financials', AttachmentTableName='StandardReceiptsattachments',"
            + " KeyNames='StandardReceiptsUniqId,AttachedDocumentUniqId', KeyValues='9001,72'").get(0);
        assertEquals("UmVjZWlwdCBmaWxlIEI=", file.get("FileData"));

        ServerSession session = session(server, "");
        AttributeList columns = TableUtils.getColumns(session, "CData", "Financials", "StandardReceiptsattachments");
        // The foreign key is made queryable and filterable through its properties, to check that
        // it still has no place in the path.
        columns.get("StandardReceiptsStandardReceiptId").getProperties().putAll(Map.of("other:queryable", "true", "other:filterable", "true"));
        SearchSpecBuilder builder = MetadataKeys.createOperation(new QueryDefinition("SELECT * FROM StandardReceiptsattachments"
            + " WHERE StandardReceiptsStandardReceiptId = 9002").getStatement(), columns,
            TableUtils.getTable(session, "CData", "Financials", "StandardReceiptsattachments", true, true), StatementType.SELECT);
        builder.prepare();
        assertFalse(builder.isCriteriaSent(), "a queryable foreign key has no place in the fixed path: the rows are checked");
    }

    @Test
    void findersOfAView() throws Exception {
        ArrayList<ResultRow> rows = select("SELECT * FROM Financials.Finders WHERE ViewName='invoices'");
        // Finders is answered from the view's describe, and that describe is the last request
        // logged.
        assertEquals(API + "invoices/describe", ErpStubServer.requests.get(ErpStubServer.requests.size() - 1).uri());
        // The primary key is listed as a PrimaryKey row ahead of the finder's columns.
        assertEquals(List.of("invoices|PrimaryKey|InvoiceId|BigInt", "invoices|invoicesFinder|InvoiceNumber|string"), rows.stream()
            .map(row -> row.get("ViewName") + "|" + row.get("FinderName") + "|" + row.get("AttributeFinderColumn") + "|" + row.get("Type")).toList());

        LoadException noView = assertThrows(LoadException.class, () -> select("SELECT * FROM Financials.Finders"));
        assertEquals("Column ViewName is required for Finders view.", noView.getMessage());
        // The error carries a numeric code as well as its message.
        assertEquals(393220, noView.getInfo().getCode());
    }

    @Test
    void requiredFinderMessage() {
        LoadException error = assertThrows(LoadException.class, () -> select("SELECT * FROM Procurement.PunchoutConnections"));
        assertEquals("Please specify a valid Finder and its corresponding filters to query PunchoutConnections.", error.getMessage());
        // The plain request is sent once and the error follows from its response.
        assertEquals(List.of(API + "punchoutConnections?limit=100&offset=0&onlyData=true"), dataRequests());
    }
}
