package LorroBex;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import java.util.ArrayList;
import java.util.List;

/** Collects lines of text and writes them out as plain text or as a JSON string array. */
class TextProcessor {
    boolean initializing;
    private final List<String> lines = new ArrayList<>();
    private boolean strict;
    private int startIndex;
    private String prefix;
    private int offset;
    private int timeout;

    TextProcessor(ProcessorListener events, Object owner) {
    }

    void setStrict(boolean strict) {
        this.strict = strict;
    }

    void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    void addInput(ByteArrayInput input) {
        // Splits on LF or CRLF; a lone CR stays in the line, and trailing empty lines are dropped
        // by split.
        for (String line : input.text().split("\r?\n")) {
            this.lines.add(line);
        }
    }

    /** "json" gives a JSON array of the lines, any other format the lines joined by newlines. */
    String transform(String format) {
        if (!"json".equals(format)) {
            // No lines give an empty string.
            return String.join("\n", this.lines);
        }
        StringBuilder out = new StringBuilder("[");
        for (String line : this.lines) {
            // The buffer starts as "[", so a length above 1 means an element was already written
            // and a comma is needed. quoteAsString escapes quotes, backslashes and control
            // characters.
            out.append(out.length() > 1 ? ",\"" : "\"").append(JsonStringEncoder.getInstance().quoteAsString(line)).append('"');
        }
        return out.append(']').toString();
    }
}
