package LorroBex;

/** SQL type codes. */
public class SqlTypes {

    /** The type code as the connector handles it. */
    public static int normalizeType(int type) {
        // Returns the code unchanged, negative values included.
        return type;
    }
}
