/*
 * Converts between flat JSON objects and lists of key/value strings. toJson writes each non-null
 * name/value of an AttributeMap as a pair of JSON string members. parseKeys runs a JsonReader with
 * a fresh ParseHandler listener, which collects key/text pairs and records any parse error; that
 * error is thrown once parsing ends. Both methods reuse instance state (the buffer and the
 * reader), so one converter must not serve overlapping calls.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.List;

public final class JsonConverter {
    private JsonReader parser;
    private StringBuilder buffer;

    public String toJson(AttributeMap document) throws Exception {
        if (document == null) {
            return null;
        }
        // The buffer is created once and cleared on later calls, so each result has to be copied
        // out by toString before the next call.
        if (this.buffer == null) {
            this.buffer = new StringBuilder(100);
        } else {
            this.buffer.setLength(0);
        }
        this.buffer.append('{');
        String[] names = document.getNames();
        int i = 0;
        while (names != null && i < names.length) {
            String name = names[i];
            String value = document.getValue(name);
            if (value != null) {
                // A length above 1 means a member already follows the opening brace, so commas go
                // only between members.
                if (this.buffer.length() > 1) {
                    this.buffer.append(',');
                }
                StringUtils.appendJsonString(name, true, this.buffer);
                this.buffer.append(':');
                StringUtils.appendJsonString(value, true, this.buffer);
            }
            ++i;
        }
        // If there were no names or every value was null, only "{" is in the buffer, and the
        // method returns null instead of an empty object.
        if (this.buffer.length() > 1) {
            this.buffer.append('}');
            return this.buffer.toString();
        }
        return null;
    }

    public List<String> parseKeys(String jsonString) throws Exception {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        // The reader is configured only on first use and is just reset on later calls, so the
        // config settings carry over.
        if (this.parser == null) {
            this.parser = new JsonReader();
            this.parser.setBuildDocument(false);
            this.parser.config("CacheContent=false");
            this.parser.config("FireEventsOnBrackets=false");
            this.parser.config("StringProcessingOptions=3");
        } else {
            this.parser.reset();
        }
        ParseHandler handler = new ParseHandler();
        this.parser.setListener(handler);
        this.parser.parse(jsonString);
        Exception error = handler.getError();
        if (error != null) {
            throw error;
        }
        // The list alternates key and text: entries 0, 2, 4 hold keys, and entries 1, 3, 5 hold
        // the text collected for them.
        return handler.getValues();
    }

    class ParseHandler
    implements JsonEventListener {
        private Exception error;
        private final StringBuilder text;
        private String currentKey;
        private final List<String> values;

        public ParseHandler() {
            this.values = new ArrayList<String>();
            this.text = new StringBuilder(100);
        }

        public Exception getError() {
            return this.error;
        }

        public List<String> getValues() {
            return this.values;
        }

        @Override
        public void endValue(String localKey) {
            this.values.add(this.currentKey);
            this.values.add(this.text.toString());
        }

        @Override
        public void startKey(String keyName) {
            this.currentKey = keyName;
            this.text.setLength(0);
        }

        @Override
        public void appendText(String textContent) {
            this.text.append(textContent);
        }

        @Override
        public void onRawText(String keyName) {
        }

        @Override
        public void onWhitespace(String path) {
        }

        @Override
        public void onDocumentStart() {
        }

        @Override
        public void onDocumentEnd() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            this.error = new Exception(errorMessage);
        }
    }
}
