/*
 * Describes one column: its name and SQL type code, position, table origin, sizes, flags, default
 * value, description, and a case-insensitive map of extra properties. The three public
 * constructors fill progressively more of these; the full one delegates name, type and length to
 * the shorter one, then copies the rest and turns the flat flags list into properties. Fields
 * change after construction only through the map that getProperties returns, and isQueryable
 * combines two of those properties with a test on the name.
 */
package LorroBex;

import java.util.List;
import java.util.TreeMap;

/** A column: name, SQL data type, key and read-only flags, description and other:* properties. */
public class MetadataEntry {
    protected String name;
    /**
     * Defaults to 12, which java.sql.Types defines as VARCHAR, so a name-only entry reads as text.
     */
    protected int dataType = 12;
    protected boolean key;
    protected boolean readOnly;
    protected String description;
    /**
     * Keys compare ignoring case, so getProperty("OTHER:QUERYABLE") finds a value stored as
     * other:queryable, and a later flag with the same key replaces the earlier one.
     */
    protected TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    protected int ordinal;
    protected String catalog;
    protected String schema;
    protected String tableName;
    protected String baseTableName;
    protected String alias;
    protected int length;
    protected int displaySize;
    protected int precision;
    protected int scale;
    protected boolean autoIncrement;
    protected boolean nullable;
    protected boolean searchable;
    protected boolean hidden;
    protected boolean required;
    protected String defaultValue;

    protected MetadataEntry() {
    }

    /** A column known only by name, such as a request parameter. */
    public MetadataEntry(String name, String value) {
        // Only the name is set; type stays 12, length 0 and every flag false.
        this.name = name;
    }

    public MetadataEntry(String name, int dataType, int length) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
    }

    /** A column with all its attributes; flags are name/value pairs that become properties. */
    public MetadataEntry(int ordinal, String catalog, String schema, String tableName, String baseTableName, String name, String alias,
            int dataType, int length, int displaySize, int precision, int scale, boolean key, boolean autoIncrement, boolean readOnly,
            boolean nullable, boolean searchable, boolean hidden, boolean required, String defaultValue, String description, List flags) {
        this(name, dataType, length);
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
        this.baseTableName = baseTableName;
        this.alias = alias;
        this.displaySize = displaySize;
        this.precision = precision;
        this.scale = scale;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.readOnly = readOnly;
        this.nullable = nullable;
        this.searchable = searchable;
        this.hidden = hidden;
        this.required = required;
        this.defaultValue = defaultValue;
        this.description = description;
        // Flags are read in pairs: for ["other:queryable", true, "x"] the pair becomes
        // other:queryable=true and the unpaired trailing "x" is dropped; a null list adds nothing.
        for (int i = 0; flags != null && i + 1 < flags.size(); i += 2) {
            properties.put(String.valueOf(flags.get(i)), String.valueOf(flags.get(i + 1)));
        }
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Returns the key flag, so a key column counts as mandatory; required is a separate flag read
     * by isRequired.
     */
    public boolean isMandatory() {
        return key;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** Whether a condition on the column can go to the server: in its q (other:queryable), or in a fixed path as a foreign key or UniqId. */
    public boolean isQueryable() {
        // A missing property is passed on as null with false as the fallback; the name test
        // ignores case, so a column named CustomerUniqId with no properties is still queryable.
        return StringUtils.toBoolean(getProperty("other:queryable"), false) || StringUtils.toBoolean(getProperty("other:isforeignkey"), false)
                || StringUtils.endsWith(name, "uniqid", true);
    }

    public String getDescription() {
        return description;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getAlias() {
        return alias;
    }

    public int getLength() {
        return length;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Lookup ignores case because of the map's comparator.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Returns the live map, so changes made through it alter this entry.
     */
    public TreeMap<String, String> getProperties() {
        return properties;
    }
}
