/*
 * Makes LoadExceptions from an ErrorInfo or a cause. wrap returns a LoadException cause unchanged;
 * any other cause goes under DATA_SOURCE with code 0 and the cause's message. getCode prefers a
 * recorded HTTP status over the numeric code.
 */
package LorroBex;

public class ExceptionUtils {

    public static LoadException create(ErrorInfo info) {
        return new LoadException(info, null);
    }

    public static LoadException wrap(Throwable cause, ErrorInfo info) {
        return new LoadException(info, cause);
    }

    public static LoadException wrap(Throwable cause, ErrorCategory category) {
        return new LoadException(new ErrorInfo(category, 0, StringUtils.getMessage(cause)), cause);
    }

    public static LoadException wrap(Throwable cause) {
        return cause instanceof LoadException ? (LoadException) cause : wrap(cause, ErrorCategory.DATA_SOURCE);
    }

    /** The HTTP status of the failed request, else the error code. */
    public static String getCode(LoadException e) {
        // For a 404 built by ErrorResponseHandler this gives "404" rather than 262146; an error
        // without the property gives its numeric code as text.
        return StringUtils.ifEmpty(e.getInfo().getProperty("http.status_code"), StringUtils.valueOf(e.getInfo().getCode()));
    }
}
