/*
 * Holds a minimum, maximum and step size, each stored exactly as given with no range check.
 */
package LorroBex;

public class KeySizeSpec {
    public int minSize;
    public int maxSize;
    public int skipSize;

    public KeySizeSpec(int minSize, int maxSize, int skipSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.skipSize = skipSize;
    }
}
