/*
 * Gives a random long from the calling thread's ThreadLocalRandom.
 */
package LorroBex;

import java.util.concurrent.ThreadLocalRandom;

final class SeedSource {
    static long next() {
        return ThreadLocalRandom.current().nextLong();
    }
}
