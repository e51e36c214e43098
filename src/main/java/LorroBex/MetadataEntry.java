package LorroBex;

import java.util.TreeMap;

/** A column: name, SQL data type, key and read-only flags, description and other:* properties. */
public class MetadataEntry {
    protected String name;
    protected int dataType = 12;
    protected boolean key;
    protected boolean readOnly;
    protected String description;
    protected TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    protected MetadataEntry() {
    }

    /** A column known only by name, such as a request parameter. */
    public MetadataEntry(String name, String value) {
        this.name = name;
    }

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

    public boolean isQueryable() {
        return StringUtils.toBoolean(getProperty("other:queryable"), false);
    }

    public String getDescription() {
        return description;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public TreeMap<String, String> getProperties() {
        return properties;
    }
}
