package LorroBex;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Reads JSON text as events to a listener: each member, and each scalar of an array (under the array's name), gives
 * startKey, each scalar its text (strings unescaped, none for null) and then endValue. It keeps no document and caches
 * no content, and brackets give no events.
 */
public class JsonReader {
    private static final JsonFactory FACTORY = new JsonFactory();

    /**
     * parse needs a listener; after reset it throws until setListener is called again.
     */
    private JsonEventListener listener;

    /** The reader always works as described above; neither this nor config changes it. */
    public void setBuildDocument(boolean buildDocument) {
    }

    public void config(String setting) {
    }

    public void reset() {
        this.listener = null;
    }

    public void setListener(JsonEventListener listener) {
        this.listener = listener;
    }

    public void parse(String text) throws Exception {
        // Sent before parsing, so a syntax error still follows a start, but no end.
        this.listener.onDocumentStart();
        try (JsonParser parser = FACTORY.createParser(text)) {
            for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    this.listener.startKey(parser.currentName());
                } else if (token.isScalarValue()) {
                    // Array scalars take the array's member name; for a top-level array or an
                    // array nested in another array, that name is null.
                    if (parser.getParsingContext().inArray()) {
                        this.listener.startKey(parser.getParsingContext().getParent().getCurrentName());
                    }
                    // A JSON null gives startKey and endValue with no text between.
                    if (token != JsonToken.VALUE_NULL) {
                        this.listener.appendText(parser.getText());
                    }
                    // Null for array scalars, the member name otherwise.
                    this.listener.endValue(parser.currentName());
                }
            }
        } catch (JsonProcessingException e) {
            // Only parse errors become code 1; other I/O failures propagate. The message omits the
            // location.
            this.listener.onError(1, e.getOriginalMessage());
            return;
        }
        this.listener.onDocumentEnd();
    }
}
