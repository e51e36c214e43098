/*
 * Checks JsonConverter in both directions. toJson writes an AttributeMap as a flat JSON object.
 * parseKeys flattens JSON text into one list that alternates keys and scalar values.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class JsonConverterTest {

    @Test
    void toJson() throws Exception {
        AttributeMap map = new AttributeMap();
        map.put("a", "1");
        map.put("b", null);
        map.put("c", "x\"y");
        JsonConverter converter = new JsonConverter();
        // Entry b holds null and is left out, and the quote inside c's value comes out
        // backslash-escaped.
        assertEquals("{\"a\":\"1\",\"c\":\"x\\\"y\"}", converter.toJson(map));
        // An empty map gives null rather than an empty object.
        assertNull(converter.toJson(new AttributeMap()));
        assertNull(converter.toJson(null));
    }

    @Test
    void parseKeys() throws Exception {
        JsonConverter converter = new JsonConverter();
        // Numbers and booleans come back as their text, so the list does not show whether a value
        // was quoted.
        assertEquals(List.of("a", "1", "b", "2", "c", "true", "d", "x\"y"), converter.parseKeys("{\"a\":\"1\",\"b\":2,\"c\":true,\"d\":\"x\\\"y\"}"));
        // Only leaf pairs appear, so the outer key a, whose value is an object, is not listed.
        assertEquals(List.of("b", "c"), converter.parseKeys("{\"a\":{\"b\":\"c\"}}"));
        assertNull(converter.parseKeys(""));
        Exception error = assertThrows(Exception.class, () -> converter.parseKeys("{\"a\":"));
        assertTrue(error.getMessage().startsWith("Unexpected end-of-input"), error.getMessage());
        // A JSON null becomes an empty string rather than a null entry.
        assertEquals(List.of("n", ""), converter.parseKeys("{\"n\":null}"));
        // Each array element is paired with the array's key, so tags repeats once per element.
        assertEquals(List.of("tags", "a", "tags", "b", "tags", "c", "n", "5"), converter.parseKeys("{\"tags\":[\"a\",\"b\",\"c\"],\"n\":5}"));
    }
}
