package LorroBex;

import java.util.List;

/** The columns of a table as the loaders build them, looked up by name (ignoring case). */
public class AttributeList extends ColumnSet {
    private final Attribute[] attributes;

    public AttributeList(List<Attribute> attributes) {
        super(attributes);
        // Copied into an array once, so later adds or removes on the given list are not seen.
        this.attributes = attributes.toArray(new Attribute[0]);
    }

    public Attribute[] getAll() {
        // Returns the internal array itself, so changes to it change this list.
        return attributes;
    }

    /** The column of that name, or null. */
    public Attribute get(String name) {
        // A linear scan; when two names differ only in case, the first one wins.
        for (Attribute attribute : attributes) {
            if (StringUtils.equalsIgnoreCase(attribute.getName(), name)) {
                return attribute;
            }
        }
        return null;
    }

    public boolean hasAttribute(String name) {
        return get(name) != null;
    }

    /** Whether SELECT * takes the column: it exists and is not left out of the selection (other:excludeselect). */
    public boolean isSelected(String name) {
        // The default false passed to toBoolean keeps columns without the property selected.
        return hasAttribute(name) && !StringUtils.toBoolean(get(name).getProperty(MetadataKeys.excludeSelectKey), false);
    }
}
