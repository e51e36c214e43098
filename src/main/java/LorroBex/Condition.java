package LorroBex;

import java.util.List;

/** One side of a comparison sent to the server: the column (metadata, lower-case name in value) or the value(s). */
public class Condition {
    public MetadataEntry metadata;
    public String value;
    public List<String> values;

    public String getName() {
        // Returns the column's name when metadata is set, else the raw value.
        return metadata != null ? metadata.getName() : value;
    }
}
