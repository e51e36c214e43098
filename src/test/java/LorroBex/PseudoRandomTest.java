/*
 * Checks the key stream of PseudoRandom by drawing four bytes, feeding each back through update,
 * and comparing their hex form with a fixed reference.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class PseudoRandomTest {
    @Test
    void pkzipKeyStream() {
        // equals Python's zipfile._ZipDecrypter(b"password")(bytes(4))
        PseudoRandom random = new PseudoRandom("password".getBytes(StandardCharsets.US_ASCII));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            byte k = random.nextByte();
            // Feeding back the drawn byte matches decrypting zero bytes, where each plain byte
            // equals the key byte.
            random.update(k);
            out.append(String.format("%02x", k));
        }
        assertEquals("ee783e57", out.toString());
    }
}
