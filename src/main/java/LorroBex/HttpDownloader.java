package LorroBex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Downloads the body of a GET for a connection as bytes; an HTTP error becomes a LoadException whose code is the status. */
public class HttpDownloader {
    private final HttpConnection connection;

    public HttpDownloader(HttpConnection connection, Object listener) {
        this.connection = connection;
    }

    public byte[] download() throws LoadException {
        int status;
        byte[] body;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(connection.getUrl()).openConnection();
            if (connection.getAuthorization() != null) {
                http.setRequestProperty("Authorization", connection.getAuthorization());
            }
            if (connection.getUserAgent() != null) {
                http.setRequestProperty("User-Agent", connection.getUserAgent());
            }
            for (Map.Entry<String, String> header : connection.getHeaders().entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
            status = http.getResponseCode();
            InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream();
            body = in == null ? new byte[0] : in.readAllBytes();
        } catch (IOException e) {
            throw ExceptionUtils.wrap(e, ErrorCategory.HTTP);
        }
        if (status >= 400) {
            throw new ErrorResponseHandler().toException(status, new String(body, StandardCharsets.UTF_8), connection);
        }
        return body;
    }
}
