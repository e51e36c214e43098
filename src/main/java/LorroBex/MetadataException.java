/*
 * A LoadException subtype built the same way, from an ErrorInfo and a cause.
 */
package LorroBex;

public class MetadataException extends LoadException {
    public MetadataException(ErrorInfo info, Throwable cause) {
        super(info, cause);
    }
}
