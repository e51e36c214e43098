/*
 * A shared zero-length byte array for places where no bytes are given.
 */
package LorroBex;

final class Constants {
    static final byte[] DEFAULT_BYTES = new byte[0];
}
