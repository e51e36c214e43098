/*
 * Returns n bytes from one SecureRandom shared by every call; n of 0 gives an empty array.
 */
package LorroBex;

import java.security.SecureRandom;

class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] generate(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
