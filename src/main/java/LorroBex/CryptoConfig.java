/*
 * Package-wide crypto settings: a mutable FIPS flag that starts false, and a shared empty array.
 */
package LorroBex;

class CryptoConfig {
    static boolean fipsMode = false;
    static final byte[] emptyBytes = new byte[0];
}
