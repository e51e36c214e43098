/*
 * Parses a semicolon-separated name=value string into an ordered map and hands it to
 * RequestContext.
 */
package LorroBex;

import java.util.LinkedHashMap;

/** A session opened from a connection string such as {@code URL=http://host/;User=u;Password=p}. */
public class ServerSession extends RequestContext {

    public ServerSession(String connectionString) {
        super(parse(connectionString));
    }

    private static LinkedHashMap<String, String> parse(String connectionString) {
        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        for (String pair : StringUtils.split(connectionString, ";")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                properties.put(pair.substring(0, at).trim(), pair.substring(at + 1).trim());
            }
        }
        return properties;
    }
}
