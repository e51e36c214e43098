package LorroBex;

/** The metadata keys (inherited from MetadataKeys) and the table properties only the tables listing writes. */
public class ConnectorConstants extends MetadataKeys {
    /**
     * All these keys share the other: prefix used by the metadata properties.
     */
    public static final String USES_CUSTOM_URL = "other:usescustomurl";
    public static final String USES_DERIVED_URL = "other:usesderivedurl";
    public static final String SPECIAL_HANDLING = "other:specialhandling";
    public static final String EXTENDED_MODE = "other:extendedmode";
    public static final String CUSTOM_PATH = "other:custompath";
    public static final String contextKeysKey = "other:contextkeys";
}
