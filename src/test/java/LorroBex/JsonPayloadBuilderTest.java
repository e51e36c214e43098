/*
 * Checks how JsonPayloadBuilder turns the parameters held on a PageData into the JSON body of a
 * request, for plain procedures and for attachment uploads. The page helper builds a PageData from
 * alternating name and value strings. The upload helper calls buildUploadJson with the contents as
 * UTF-8 bytes and the last flag set to true. Each expected string fixes which parameters are kept,
 * how their values are typed and the order of the fields.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class JsonPayloadBuilderTest {

    /**
     * Arguments come as name, value, name, value; an odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    static PageData page(String... pairs) {
        PageData page = new PageData(null);
        for (int i = 0; i < pairs.length; i += 2) {
            page.setParameter(pairs[i], pairs[i + 1]);
        }
        return page;
    }

    /**
     * A null contents passes null bytes, which is how the URL and text cases below run without a
     * file.
     */
    static String upload(String procedure, PageData page, String file, String contents) throws Exception {
        return JsonPayloadBuilder.buildUploadJson(RequestColumn.forProcedure(procedure), page, file,
                contents == null ? null : contents.getBytes(StandardCharsets.UTF_8), true);
    }

    @Test
    void requestBody() throws Exception {
        // ExpenseReportsUniqID is dropped from the body, leaving only cashAdvanceNumber.
        assertEquals("{\"cashAdvanceNumber\":\"CA-7\"}", JsonPayloadBuilder.buildRequestJson(RequestColumn.forProcedure("ApplyCashAdvance"),
                page("ExpenseReportsUniqID", "300", "cashAdvanceNumber", "CA-7"), "applyCashAdvances"));
        // The flag, line number and amount are written as a JSON boolean and numbers, not strings,
        // even though every parameter was set as text.
        assertEquals("{\"InvoiceNumber\":\"INV-1\",\"InvoiceIncludesPrepaymentFlag\":true,\"PrepaymentLineNumber\":2,\"PrepaymentApplicationAmount\":12.5}",
                JsonPayloadBuilder.buildRequestJson(RequestColumn.forProcedure("ApplyPrepaymentForAnInvoice"), page("InvoiceNumber", "INV-1",
                        "InvoiceIncludesPrepaymentFlag", "true", "PrepaymentLineNumber", "2", "PrepaymentApplicationAmount", "12.5"), null));
        // Parameters are copied under their own names, in the order they were set.
        assertEquals("{\"TableName\":\"T\",\"SchemaName\":\"S\"}", JsonPayloadBuilder.buildRequestJson(RequestColumn.forProcedure("CreateSchema"),
                page("TableName", "T", "SchemaName", "S"), null), "inputs with no internal name");
    }

    @Test
    void uploadBody() throws Exception {
        // SupplierId and FileLocation are left out, and the file bytes appear as FileContents
        // after the other fields.
        assertEquals("{\"FileName\":\"a.txt\",\"Title\":\"T\",\"FileContents\":\"aGk=\"}", upload("UploadSuppliersAttachment",
                page("SupplierId", "5", "FileName", "a.txt", "Title", "T", "FileLocation", "/tmp/a.txt"), "/tmp/a.txt", "hi"));
        // With the last flag false, no FileContents field is written even though bytes are given.
        assertEquals("{\"FileName\":\"a.txt\",\"Title\":\"T\"}", JsonPayloadBuilder.buildUploadJson(
                RequestColumn.forProcedure("UploadSuppliersAttachment"), page("FileName", "a.txt", "Title", "T"), "a.txt", new byte[]{1}, false));
    }

    @Test
    void uploadSpecialCases() throws Exception {
        // With no file, a Url adds a type field whose name and value depend on the procedure:
        // DatatypeCode WEB_PAGE for suppliers, Type URL for invoices.
        assertEquals("{\"Url\":\"http://x\",\"DatatypeCode\":\"WEB_PAGE\"}", upload("UploadSuppliersAttachment", page("Url", "http://x"), null, null));
        assertEquals("{\"Url\":\"http://x\",\"Type\":\"URL\"}", upload("UploadInvoicesAttachment", page("Url", "http://x"), null, null));
        // UploadedText follows the same rule, giving TEXT for suppliers and Text for invoices.
        assertEquals("{\"UploadedText\":\"hello\",\"DatatypeCode\":\"TEXT\"}", upload("UploadSuppliersAttachment", page("UploadedText", "hello"), null, null));
        assertEquals("{\"UploadedText\":\"hello\",\"Type\":\"Text\"}", upload("UploadInvoicesAttachment", page("UploadedText", "hello"), null, null));
        // With no FileName parameter, the name is the last segment of the file path, and the
        // contents go under DocumentContent.
        assertEquals("{\"FileName\":\"data.txt\",\"DocumentContent\":\"aGk=\",\"ContentType\":\"text/plain\"}",
                upload("CreateERPIntegrationsJob", page(), "/in/data.txt", "hi"));
        // ContentType text/plain is also added when the name comes from the FileName parameter and
        // there are no bytes.
        assertEquals("{\"FileName\":\"x.txt\",\"ContentType\":\"text/plain\"}", upload("CreateERPIntegrationsJob", page("FileName", "x.txt"), null, null));
        // This procedure puts the contents under NoteTxt instead.
        assertEquals("{\"FileName\":\"n.txt\",\"NoteTxt\":\"aGk=\"}", upload("UploadReceivablesInvoicesNote", page(), "n.txt", "hi"));
    }
}
