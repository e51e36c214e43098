/*
 * Holds codec settings given through package-private setters and encodes a string as hex of its
 * UTF-8 bytes. When logging is on, it reports the byte count to the sink first.
 */
package LorroBex;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/** Encodes text as the lowercase hex of its UTF-8 bytes (mode 2). */
class InnerCodec {
    boolean initializing;
    private final MessageSink sink;
    private boolean logging;
    private int mode;
    private byte[] key;
    private byte[] iv;
    private byte[] salt;
    private String password;
    private boolean strict;

    InnerCodec(MessageSink sink, Object owner) {
        this.sink = sink;
    }

    void setLogging(boolean logging) {
        this.logging = logging;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    void setKey(byte[] key) {
        this.key = key;
    }

    void setIv(byte[] iv) {
        this.iv = iv;
    }

    void setSalt(byte[] salt) {
        this.salt = salt;
    }

    void setPassword(String password) {
        this.password = password;
    }

    void setStrict(boolean strict) {
        this.strict = strict;
    }

    String encode(String input) {
        // UTF-8 can use several bytes per character: "é" becomes 2 bytes, which format as "c3a9".
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        if (this.logging) {
            this.sink.forwardMessage(1, "Encoded " + bytes.length + " bytes.");
        }
        // HexFormat.of() writes lowercase pairs with no delimiter, so empty input gives "" and an
        // n-byte input gives 2n characters.
        return HexFormat.of().formatHex(bytes);
    }
}
