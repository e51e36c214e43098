package LorroBex;

import java.nio.charset.StandardCharsets;

/** Input bytes handed to an engine: raw bytes, UTF-8 text, or one line padded to a column width. */
class ByteArrayInput {
    final byte[] data;

    ByteArrayInput(byte[] data) {
        // Null becomes an empty array, so data is never null.
        this.data = data == null ? new byte[0] : data;
    }

    ByteArrayInput(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The line padded with spaces to length columns, aligned right when position is "right", after indent. */
    ByteArrayInput(int length, String position, String line, String indent) {
        // indent is not counted toward length.
        this(indent + ("right".equals(position) ? pad(length, line) + line : line + pad(length, line)));
    }

    private static String pad(int length, String line) {
        // A line longer than length gets no padding and is not cut. Length 5 with ab gives ab plus
        // 3 blanks.
        return " ".repeat(Math.max(0, length - line.length()));
    }

    String text() {
        return new String(this.data, StandardCharsets.UTF_8);
    }
}
