/*
 * Pairs a fixed key and value with a mode that setMode can change after construction.
 */
package LorroBex;

class KeyValueEntry {
    final Object key;
    final Object value;
    int mode;

    KeyValueEntry(Object key, Object value, int mode) {
        this.key = key;
        this.value = value;
        this.mode = mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }
}
