package LorroBex;

/** How a value is written into a JSON document. */
public class JsonType {
    /**
     * Plain int codes from 0 to 3; a new kind needs its own unused number.
     */
    public static final int STRING = 0;
    public static final int NUMBER = 1;
    public static final int BOOLEAN = 2;
    public static final int RAW = 3;
}
