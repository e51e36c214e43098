package LorroBex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** Byte, text and PEM helpers of the certificate stores. */
class PasswordUtils {
    static byte[] copy(byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }

    static String toStoreSource(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** True if any byte is neither printable ASCII nor CR, LF or TAB. */
    static boolean isBinary(byte[] bytes) {
        for (byte b : bytes) {
            // Java bytes are signed, so every byte from 0x80 up is negative and counts as binary
            // through b < 0x20.
            if ((b < 0x20 || b > 0x7E) && b != '\r' && b != '\n' && b != '\t') {
                return true;
            }
        }
        return false;
    }

    /** Decodes text in a format: 1 = Base64, the one format the stores are given. */
    static byte[] decode(int format, byte[] text) {
        // The MIME decoder ignores line breaks, so wrapped Base64 bodies decode.
        return Base64.getMimeDecoder().decode(text);
    }

    static byte[] encode(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }

    static String decodeString(byte[] bytes, String charset) {
        return new String(bytes, Charset.forName(charset));
    }

    static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            // A Byte formats unsigned under %02x: -1 gives ff, 10 gives 0a.
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }

    static boolean bytesEqual(byte[] a, byte[] b) {
        // Unlike Arrays.equals alone, two nulls compare as not equal.
        return a != null && Arrays.equals(a, b);
    }

    static String toPem(byte[] der, String label) {
        // Base64 in 64-character lines joined by LF, with no line break after the last one.
        String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
        return "-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n";
    }

    static String toText(String pem) {
        // Drops the trailing newline that toPem adds.
        return pem.trim();
    }
}
