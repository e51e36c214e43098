package LorroBex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes downloaded data to a file of the disk. */
public class DiskWriter {

    /** Mode 2 creates the file, or overwrites it when it exists. */
    public static void write(PageData page, byte[] data, String path, int mode) throws LoadException {
        try {
            // Default options create the file or truncate an existing one. page and mode do not
            // change this.
            Files.write(Path.of(path), data);
        } catch (IOException e) {
            // An IOException leaves as a LoadException of category DATA_SOURCE.
            throw ExceptionUtils.wrap(e);
        }
    }
}
