/*
 * Runs the DownloadFile and DownloadImage procedures through ProviderOperationCaller against an
 * HTTP stub server. The tests check the returned row, the request path sent, files written to a
 * download path, and the error messages for bad keys, bad tables and missing data. Each call names
 * the attachment table and passes key names and values as procedure inputs.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttachmentDownloadTest extends StandInTest {
    /**
     * The second key name is in brackets to show brackets are accepted; downloadFile also makes
     * the same kind of call with plain names.
     */
    static final String KEYS = "KeyNames='JointVenturesjointVentureId, [AttachedDocumentId]', KeyValues='300100,555'";
    static ArrayList<ResultRow> exec(HttpServer on, String procedure, String inputs) throws LoadException {
        // The schema comes from the connection properties here, while downloadErrors also passes
        // it as a procedure input instead.
        return ProviderOperationCaller.call(session(on, ";Schema=Financials"), "EXEC " + procedure + " AttachmentTableName='JointVenturesAttachments', " + inputs);
    }

    static String error(HttpServer on, String procedure, String inputs) {
        return assertThrows(LoadException.class, () -> exec(on, procedure, inputs)).getMessage();
    }

    /** The stand-in with the joint venture's attachment changed. */
    static HttpServer standIn(Path dir, String find, String replacement) throws Exception {
        // The copy goes into the test's temp folder, and the new server listens on port 0, meaning
        // any free port, so callers must stop it themselves.
        Path data = Files.writeString(dir.resolve("data.json"), Files.readString(Path.of("stubs/erp-data.json")).replace(find, replacement));
        return ErpStubServer.start(0, data);
    }

    @Test
    void downloadFile() throws Exception {
        ResultRow row = exec(server, "DownloadFile", KEYS).get(0);
        // Row values are strings, so success is the text "true", and without a download path the
        // content comes back Base64 encoded.
        assertEquals("true", row.get("Success"));
        assertEquals("SGVsbG8gYXR0YWNobWVudA==", row.get("FileData"));
        // The last recorded request shows both key values, 300100 and 555, placed into the
        // enclosure path.
        assertEquals("/fscmRestApi/resources/latest/jointVentures/300100/child/attachments/555/enclosure/FileContents/",
            ErpStubServer.requests.get(ErpStubServer.requests.size() - 1).uri());
        assertEquals("T3RoZXIgYXR0YWNobWVudA==", exec(server, "DownloadFile", "KeyNames='JointVenturesjointVentureId,AttachedDocumentId', KeyValues='300100,556'")
            .get(0).get("FileData"), "the other attachment of the same joint venture");
    }

    @Test
    void downloadToPath(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("hello.txt"), "old content to be replaced");
        // Given a download path, FileData is null and the existing file's old content is replaced.
        assertNull(exec(server, "DownloadFile", KEYS + ", DownloadPath='" + file + "'").get(0).get("FileData"));
        assertEquals("Hello attachment", Files.readString(file));
        Path image = dir.resolve("image.png");
        assertEquals("true", exec(server, "DownloadImage", KEYS + ", DownloadPath='" + image + "'").get(0).get("Success"));
        // The whole written file must equal these eight bytes.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Files.readAllBytes(image));
    }

    @Test
    void downloadErrors(@TempDir Path dir) throws Exception {
        // A single key value for two key names, an unknown key name, and an unknown table each
        // fail with their own message prefix.
        assertTrue(error(server, "DownloadFile", "KeyNames='JointVenturesjointVentureId,AttachedDocumentId', KeyValues='300100'")
            .startsWith("The number of key names and values do not match."));
        assertTrue(error(server, "DownloadFile", "KeyNames='JointVenturesjointVentureId,Nope', KeyValues='300100,555'")
            .startsWith("One of the supplied key names is not a column"));
        assertTrue(assertThrows(LoadException.class, () -> ProviderOperationCaller.call(session(server, ""),
            "EXEC DownloadFile AttachmentTableSchemaName='Financials', AttachmentTableName='Nope', " + KEYS))
            .getMessage().startsWith("Could not find a table with the supplied table name."));

        // Removing the FileWebImage field from the stub data leaves DownloadImage nothing to
        // fetch, which gives error code 262146.
        HttpServer noImage = standIn(dir, ", \"FileWebImage\": \"iVBORw0KGgo=\"", "");
        LoadException notFound = assertThrows(LoadException.class, () -> exec(noImage, "DownloadImage", KEYS));
        assertEquals(262146, notFound.getInfo().getCode());
        assertTrue(notFound.getMessage().startsWith("Did not receive any data from the server."));
        noImage.stop(0);
        // Joint venture 300100 has attachments 555 and 556, so its id alone does not pick out one
        // record.
        assertTrue(error(server, "DownloadFile", "KeyNames='JointVenturesjointVentureId', KeyValues='300100'").startsWith("Could not identify a unique record"));
    }
}
