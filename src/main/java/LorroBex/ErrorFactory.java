/*
 * Builds MetadataExceptions from a message pattern and arguments filled in by StringUtils.format,
 * with no cause. The form that takes a code files the error under DATA_SOURCE; the forms that take
 * a category use code 0.
 */
package LorroBex;

public class ErrorFactory {

    public static MetadataException create(int code, String message, Object[] args) {
        return new MetadataException(new ErrorInfo(ErrorCategory.DATA_SOURCE, code, StringUtils.format(message, args)), null);
    }

    public static MetadataException create(ErrorCategory category, String message) {
        // Passes an empty argument array, so the message is formatted with nothing to fill in.
        return create(category, message, new Object[0]);
    }

    public static MetadataException create(ErrorCategory category, String message, Object[] args) {
        return new MetadataException(new ErrorInfo(category, 0, StringUtils.format(message, args)), null);
    }
}
