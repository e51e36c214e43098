/*
 * Builds a GET from the connection's URL, authorization, user agent and extra headers, and reads
 * the whole body. It either returns the body or, for status 400 and above, throws whatever the
 * error handler makes of the status and body. execute decodes the body as UTF-8 and feeds it to
 * the row reader.
 */
package LorroBex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Sends a GET for a connection and hands the body to the reader (or gives it as bytes), or the error to the error handler. */
public class RequestExecutor {
    private final HttpConnection connection;
    private final JsonRowReader reader;
    /**
     * A default handler; setErrorHandler replaces it for later calls.
     */
    private ErrorResponseHandler errorHandler = new ErrorResponseHandler();

    public RequestExecutor(HttpConnection connection, JsonRowReader reader) {
        this.connection = connection;
        this.reader = reader;
    }

    public void setErrorHandler(ErrorResponseHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void execute() throws LoadException {
        reader.read(new String(download(), StandardCharsets.UTF_8));
    }

    /** The body of the GET; an HTTP error goes to the error handler. */
    public byte[] download() throws LoadException {
        byte[] body;
        int status;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(connection.getUrl()).openConnection();
            http.setRequestMethod("GET");
            if (connection.getAuthorization() != null) {
                http.setRequestProperty("Authorization", connection.getAuthorization());
            }
            if (connection.getUserAgent() != null) {
                http.setRequestProperty("User-Agent", connection.getUserAgent());
            }
            // These are set after the fixed headers, so a header of the same name here replaces
            // them.
            for (Map.Entry<String, String> header : connection.getHeaders().entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
            status = http.getResponseCode();
            // Error codes have their body on the error stream, which may be null when there is no
            // body; that case gives an empty body.
            InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream();
            body = in == null ? new byte[0] : in.readAllBytes();
        } catch (IOException e) {
            throw ExceptionUtils.wrap(e, ErrorCategory.HTTP);
        }
        // Checked after the body is read, so the handler gets the server's error text.
        if (status >= 400) {
            throw errorHandler.toException(status, new String(body, StandardCharsets.UTF_8), connection);
        }
        return body;
    }
}
