/*
 * An error record made of a category, a code, a message and a table of string properties, such as
 * http.status_code. The public constructor leaves the properties empty; only the nested builder
 * fills them. build copies the builder's own table into the new object, so builder calls made
 * after build do not change an ErrorInfo already built.
 */
package LorroBex;

import java.util.Hashtable;

public class ErrorInfo {
    private final ErrorCategory category;
    private final int code;
    private final String message;
    private final Hashtable<String, String> properties = new Hashtable<String, String>();

    public ErrorInfo(ErrorCategory category, int code, String message) {
        this.category = category;
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getProperty(String name) {
        // Gives null when the property was never set.
        return properties.get(name);
    }

    public static class ErrorInfoBuilder {
        /**
         * Without category or code calls, the built error is DATA_SOURCE with code 0.
         */
        private ErrorCategory category = ErrorCategory.DATA_SOURCE;
        private int code;
        private String message;
        private final Hashtable<String, String> properties = new Hashtable<String, String>();

        public ErrorInfoBuilder category(ErrorCategory category) {
            this.category = category;
            return this;
        }

        public ErrorInfoBuilder code(int code) {
            this.code = code;
            return this;
        }

        public ErrorInfoBuilder message(String message) {
            this.message = message;
            return this;
        }

        public ErrorInfoBuilder property(String name, String value) {
            // A Hashtable rejects null names and values, so putting a null value here throws a
            // NullPointerException.
            properties.put(name, value);
            return this;
        }

        public ErrorInfo build() {
            ErrorInfo info = new ErrorInfo(category, code, message);
            // The table is copied, not shared, so one builder can go on to build further errors.
            info.properties.putAll(properties);
            return info;
        }
    }
}
