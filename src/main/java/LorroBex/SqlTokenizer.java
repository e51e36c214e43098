/*
 * Splits SQL text into tokens on demand with one token of lookahead: peek reads and caches the
 * next token, next returns it and clears the cache, and both give null at the end of text. Quoted
 * strings and bracketed names come back whole with their delimiters.
 */
package LorroBex;

public class SqlTokenizer {

    private String text;
    private int position;
    private String peeked;

    public SqlTokenizer(String text) {
        this.text = text;
    }

    public String peek() {
        if (this.peeked == null) {
            this.peeked = read();
        }
        return this.peeked;
    }

    public String next() {
        String token = peek();
        this.peeked = null;
        return token;
    }

    private String read() {
        while (this.position < this.text.length() && Character.isWhitespace(this.text.charAt(this.position))) {
            this.position++;
        }
        if (this.position >= this.text.length()) {
            return null;
        }
        int start = this.position;
        char c = this.text.charAt(this.position++);
        if (c == '\'' || c == '"' || c == '[') {
            char close = c == '[' ? ']' : c;
            while (this.position < this.text.length()) {
                if (this.text.charAt(this.position++) == close) {
                    // A doubled quote inside a single-quoted string is kept, so 'it''s' stays one
                    // token; an unclosed quote runs to the end of the text.
                    if (c != '\'' || !this.text.startsWith("'", this.position)) {
                        break;
                    }
                    this.position++;
                }
            }
        } else if (isWordChar(c)) {
            // Only a token starting with a digit may take dots, so 3.14 is one token but a.b gives
            // a, . and b.
            boolean number = Character.isDigit(c);
            while (this.position < this.text.length() && (isWordChar(this.text.charAt(this.position))
                    || number && this.text.charAt(this.position) == '.')) {
                this.position++;
            }
        } else {
            // Two-character operators win; any other symbol is a one-character token.
            for (String pair : new String[] { "<=", ">=", "<>", "!=" }) {
                if (this.text.startsWith(pair, start)) {
                    this.position = start + 2;
                }
            }
        }
        return this.text.substring(start, this.position);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#';
    }
}
