/*
 * Holds one reusable StringBuilder; clear empties it but keeps its capacity.
 */
package LorroBex;

class TextBuffer {
    private final StringBuilder text = new StringBuilder();

    void clear() {
        this.text.setLength(0);
    }
}
