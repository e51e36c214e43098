/*
 * Holds the settings of one request as plain properties. options can be replaced as a whole, while
 * headers is a fixed table that callers fill through getHeaders.
 */
package LorroBex;

import java.util.Hashtable;

/** The settings of one HTTP request: URL, user agent, authorization, extra headers and reader options. */
public class HttpConnection {
    private String url;
    private String userAgent;
    private String authorization;
    /**
     * Each option name maps to an array of values; setOptions stores the caller's table itself, so
     * later changes to that table show here.
     */
    private Hashtable<String, String[]> options = new Hashtable<String, String[]>();
    /**
     * getHeaders returns this live table, so adding a header means putting it into the returned
     * table.
     */
    private final Hashtable<String, String> headers = new Hashtable<String, String>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public Hashtable<String, String[]> getOptions() {
        return options;
    }

    public void setOptions(Hashtable<String, String[]> options) {
        this.options = options;
    }

    public Hashtable<String, String> getHeaders() {
        return headers;
    }
}
