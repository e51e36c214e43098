package LorroBex;

/** Receives the events of a JsonReader. */
public interface JsonEventListener {

    /** A member of an object begins. */
    void startKey(String keyName);

    /** Text of the current scalar value (strings unescaped). */
    void appendText(String textContent);

    /** The current scalar value ends; the key is its member name (null in an array). */
    void endValue(String localKey);

    /**
     * JsonReader never calls this or onWhitespace.
     */
    void onRawText(String keyName);

    void onWhitespace(String path);

    /**
     * JsonReader calls onDocumentEnd only when no error occurred.
     */
    void onDocumentStart();

    void onDocumentEnd();

    /** The text is not JSON (code 1: a syntax error). */
    void onError(int errorCode, String errorMessage);
}
