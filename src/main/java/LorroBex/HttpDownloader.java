package LorroBex;

/** Downloads the body of a GET for a connection as bytes; an HTTP error becomes a LoadException whose code is the status. */
public class HttpDownloader extends RequestExecutor {

    public HttpDownloader(HttpConnection connection, Object listener) {
        // The listener is not passed on; RequestExecutor gets null.
        super(connection, null);
    }
}
