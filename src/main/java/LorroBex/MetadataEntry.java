package LorroBex;

import java.util.Hashtable;

/** A column: name, SQL data type, key and read-only flags, description and other:* properties. */
public class MetadataEntry {
    protected String name;
    protected int dataType = 12;
    protected boolean key;
    protected boolean readOnly;
    protected String description;
    protected Hashtable<String, String> properties = new Hashtable<String, String>();

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isMandatory() {
        return key;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getDescription() {
        return description;
    }

    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public Hashtable<String, String> getProperties() {
        return properties;
    }
}
