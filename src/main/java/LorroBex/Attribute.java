/*
 * Holds one column's metadata. Builder fills the inherited MetadataEntry fields and the type name,
 * and setType derives the numeric data type from that name at the same time.
 */
package LorroBex;

/** A column of a table as the metadata loaders build it. */
public class Attribute extends MetadataEntry {
    /**
     * Same default name that setType falls back to.
     */
    protected String typeName = "string";

    /** The type as the metadata names it (string, integer, datetime ...). */
    public String getTypeName() {
        return typeName;
    }

    public static class Builder {
        private final Attribute attribute = new Attribute();

        public void setCatalog(String catalog) {
            attribute.catalog = catalog;
        }

        public void setSchema(String schema) {
            attribute.schema = schema;
        }

        public void setTable(String table) {
            attribute.tableName = table;
        }

        public void setName(String name) {
            attribute.name = name;
        }

        public void setKey(boolean key) {
            attribute.key = key;
        }

        public void setReadOnly(boolean readOnly) {
            attribute.readOnly = readOnly;
        }

        public void setDescription(String description) {
            attribute.description = description;
        }

        public void setProperty(String name, String value) {
            // A null value is ignored, so any earlier value under that name stays.
            if (value != null) {
                attribute.properties.put(name, value);
            }
        }

        /** The JSON field the column is read from. */
        public void setJsonKey(String jsonKey) {
            setProperty("other:internalname", jsonKey);
        }

        public void setType(String type) {
            // typeName and dataType are set together here so they stay consistent. Without a
            // setType call, the builder never sets dataType.
            attribute.typeName = StringUtils.ifEmpty(type, "string");
            attribute.dataType = sqlType(attribute.typeName);
        }

        /**
         * Returns the same instance on each call, so a setter called after build changes the built
         * Attribute.
         */
        public Attribute build() {
            return attribute;
        }

        private static int sqlType(String type) {
            // Case is ignored, so "INT" and "int" both give 4. Any name not listed, including the
            // default string, gives 12.
            switch (type.toLowerCase()) {
                case "integer":
                case "int":
                    return 4;
                case "long":
                case "bigint":
                    return -5;
                case "double":
                case "number":
                case "float":
                    return 8;
                case "decimal":
                    return 3;
                case "boolean":
                case "bool":
                    return 16;
                case "date":
                    return 91;
                case "datetime":
                case "timestamp":
                    return 93;
                default:
                    return 12;
            }
        }
    }
}
