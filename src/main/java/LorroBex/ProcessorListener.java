package LorroBex;

/**
 * Callback interface with eleven notifications (messages, warnings, notices, status, detail,
 * spans, data and text), each taking positions and strings as passed.
 */
public interface ProcessorListener {
    void onMessage(int startPos, String outputExt);

    void onNamedMessage(String path, int startPos, String outputExt);

    void onWarning(int startPos, String outputExt);

    void onNotice(int startPos, String binaryData);

    void onStatus(String cononicalPath, int confidence);

    void onDetail(int startPos, String fullPath, String iconInfo);

    /**
     * The three span callbacks share their first five parameters; onSpanList adds an int array,
     * and onSpanRange adds a position and a length.
     */
    void onSpanList(String cononicalPath, int confidence, String cmdLine, int width, String resourceType, int[] p);

    void onSpan(String cononicalPath, int confidence, String cmdLine, int width, String resourceType);

    void onSpanRange(String cononicalPath, int confidence, String cmdLine, int width, String resourceType, int pos, int len);

    void onData(byte[] data, String cmdLine, String arch, String resourceType, boolean[] p);

    void onText(String totalSizeLiteral);
}
