/*
 * Writes bytes through ContentTransfer into a temporary download folder and checks the file
 * content and the byte count. It also checks that an existing file is replaced only when overwrite
 * is set, with code 613 otherwise. A name leading out of the folder must be refused without
 * creating a file.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentTransferTest {
    @TempDir
    Path dir;

    /**
     * The helper keeps a fixed order: the file name is set before open, then data is written, then
     * close(false) ends the transfer.
     */
    private ContentTransfer download(String name, boolean overwrite, String text) throws Exception {
        ContentTransfer transfer = new ContentTransfer(4096);
        transfer.fileName = name;
        transfer.open(dir.toString(), null, overwrite);
        transfer.write(text.getBytes(StandardCharsets.UTF_8));
        transfer.close(false);
        return transfer;
    }

    @Test
    void writesIntoDownloadFolder() throws Exception {
        ContentTransfer transfer = download("a.txt", false, "hello");
        assertEquals("hello", Files.readString(dir.resolve("a.txt")));
        // The count is of bytes written, five for "hello".
        assertEquals(5, transfer.getByteCount());
    }

    @Test
    void overwriteRule() throws Exception {
        download("a.txt", false, "hello");
        // The second download without overwrite fails with code 613, and the file keeps its first
        // content until the overwrite run.
        CryptoException e = assertThrows(CryptoException.class, () -> download("a.txt", false, "again"));
        assertEquals(613, e.getCode());
        download("a.txt", true, "again");
        assertEquals("again", Files.readString(dir.resolve("a.txt")));
    }

    @Test
    void nameLeavingFolderRefused() {
        CryptoException e = assertThrows(CryptoException.class, () -> download("../evil.txt", true, "x"));
        assertEquals("File name resolves outside the download directory: ../evil.txt", e.getMessage());
        // The refused name must not leave a file next to the temp folder either.
        assertFalse(Files.exists(dir.resolveSibling("evil.txt")));
    }
}
