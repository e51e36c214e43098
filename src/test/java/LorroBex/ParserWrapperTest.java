/*
 * Checks that ParserWrapper splits text into lines on CRLF and pads each added entry to its width,
 * right or left aligned. An entry longer than its width, such as "long" at width 2, is kept whole.
 * The result can be produced as newline-joined text or as a JSON array of strings.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParserWrapperTest {
    @Test
    void linesAndPaddedEntriesConvert() {
        ParserWrapper parser = new ParserWrapper();
        parser.parseText("alpha\r\nbeta");
        parser.addEntry(6, "right", "42", "  ");
        parser.addEntry(6, "left", "x\"y", "");
        parser.addEntry(2, "right", "long", "");
        assertEquals("alpha\nbeta\n      42\nx\"y   \nlong", parser.convert("txt"));
        assertEquals("[\"alpha\",\"beta\",\"      42\",\"x\\\"y   \",\"long\"]", parser.convert("json"));
    }
}
