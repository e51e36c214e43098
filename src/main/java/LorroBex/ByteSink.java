/*
 * Clamps a long to int, capping values above Integer.MAX_VALUE.
 */
package LorroBex;

abstract class ByteSink {
    static int toInt(long v) {
        return (int) Math.min(v, Integer.MAX_VALUE);
    }
}
