/*
 * Holds the metadata entry of one column; setEntry can replace it later.
 */
package LorroBex;

public class ColumnMetadata {

    private MetadataEntry entry;

    public ColumnMetadata(MetadataEntry entry) {
        this.entry = entry;
    }

    public MetadataEntry getEntry() {
        return this.entry;
    }

    public void setEntry(MetadataEntry entry) {
        this.entry = entry;
    }
}
