package LorroBex;

/**
 * The REST paths of a resource: insert/update/delete paths make it a table, a resource path
 * ("collection;item") replaces the derived one, key fields give the other:uniqueids of the table.
 */
public class ResourceLinkDefinition {
    public String insertUrl;
    public String updateUrl;
    public String deleteUrl;
    public String extraParameters;
    public String resourceUrl;
    public boolean specialHandling;
    public boolean extendedMode;
    /**
     * Only the insert/update/delete constructor clears this; the other constructors leave a view.
     */
    public boolean isView = true;

    public ResourceLinkDefinition(String insertUrl, String updateUrl, String deleteUrl, String keyFields) {
        this.insertUrl = insertUrl;
        this.updateUrl = updateUrl;
        this.deleteUrl = deleteUrl;
        // Every constructor keeps the key fields in extraParameters.
        this.extraParameters = keyFields;
        this.isView = false;
    }

    public ResourceLinkDefinition(String resourceUrl, String keyFields) {
        // specialHandling defaults to false.
        this(resourceUrl, keyFields, false);
    }

    public ResourceLinkDefinition(String resourceUrl, String keyFields, boolean specialHandling) {
        this.resourceUrl = resourceUrl;
        this.extraParameters = keyFields;
        this.specialHandling = specialHandling;
    }

    public ResourceLinkDefinition(String keyFields) {
        this.extraParameters = keyFields;
    }
}
