package LorroBex;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The connection properties of one session (names ignore case) and its context holder. */
public class RequestContext {
    private static final AtomicInteger connections = new AtomicInteger();
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private final ContextHolder contextHolder = new ContextHolder();
    private final String connectionId = "conn" + connections.incrementAndGet();

    public RequestContext(Map<String, String> properties) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            setProperty(entry.getKey(), entry.getValue());
        }
    }

    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name.toLowerCase());
        } else {
            properties.put(name.toLowerCase(), value);
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        return StringUtils.parseInt(getProperty(name), defaultValue);
    }

    public String getCatalog() {
        return StringUtils.ifEmpty(getProperty("catalog"), "CData");
    }

    public String getSchema() {
        return getProperty("schema");
    }

    public String getConnectionId() {
        return connectionId;
    }

    public ContextHolder getContextHolder() {
        return contextHolder;
    }
}
