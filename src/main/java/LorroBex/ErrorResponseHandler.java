package LorroBex;

import java.util.ArrayList;

/**
 * Turns an HTTP error into a LoadException: the message is read at the connection's errormessagepath, a 404 means
 * the table is not there, and a known error of the table (MetadataKeys.knownTableErrors) gives its own message.
 */
public class ErrorResponseHandler {
    private final String tableName;

    public ErrorResponseHandler() {
        this(null);
    }

    public ErrorResponseHandler(String tableName) {
        this.tableName = tableName;
    }

    public LoadException toException(int status, String body, HttpConnection connection) {
        String message = readMessage(status, body, connection);
        // The lookup uses the lower-cased table name. Without a table name, no known error
        // applies.
        ErrorDefinition known = tableName == null ? null : MetadataKeys.knownTableErrors.get(tableName.toLowerCase());
        // The status must match, and so must the server message when one is defined.
        if (known != null && known.getStatus() == status
                && (known.getServerMessage() == null || StringUtils.contains(message, known.getServerMessage(), true))) {
            // The known message replaces the server's message entirely, with {0} filled by the
            // table name.
            message = StringUtils.format(known.getMessage(), new Object[]{tableName});
        }
        // The status is also kept as a property, so ExceptionUtils.getCode can report it.
        ErrorInfo info = new ErrorInfo.ErrorInfoBuilder().category(ErrorCategory.HTTP).code(262146).message(message)
                .property("http.status_code", String.valueOf(status)).build();
        // Only 404 becomes TableNotFoundException, and the known-error message still applies to
        // it.
        return status == 404 ? new TableNotFoundException(info, null) : new LoadException(info, null);
    }

    private String readMessage(int status, String body, HttpConnection connection) {
        // errormessagepath may list several paths, and the values of all of them are gathered.
        String[] paths = connection.getOptions().get("errormessagepath");
        ArrayList<String> details = new ArrayList<String>();
        try {
            JsonRowReader.Node document = JsonRowReader.parse(body);
            // JSON that parses but matches no path also falls back to the whole body.
            for (String path : paths == null ? new String[0] : paths) {
                for (JsonRowReader.Node node : JsonRowReader.select(document, path, null)) {
                    if (!StringUtils.isEmpty(node.value)) {
                        details.add(node.value);
                    }
                }
            }
        } catch (LoadException e) {
            // not JSON: the body itself is the message
        }
        if (!details.isEmpty()) {
            // For example, two paths giving "bad id" and "retry" produce "bad id; retry".
            return String.join("; ", details);
        }
        // With no details and no body, status 500 gives "HTTP 500".
        return StringUtils.isEmpty(body) ? "HTTP " + status : body;
    }
}
