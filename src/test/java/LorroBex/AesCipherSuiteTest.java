/*
 * Checks AesCipherSuite against known test vectors. Each case encrypts, confirms that decryption
 * with the same key and IV returns the input, and compares the ciphertext in hex. The public
 * padding and mode fields are set between calls to switch behaviour, and bad input sizes or key
 * lengths must raise CipherException.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class AesCipherSuiteTest {
    static final HexFormat HEX = HexFormat.of();
    static final byte[] KEY = HEX.parseHex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
    static final byte[] IV = HEX.parseHex("000102030405060708090a0b0c0d0e0f");

    /**
     * Returning only the ciphertext lets one assertion per case check encryption, while the round
     * trip itself checks decryption.
     */
    static String roundTrip(AesCipherSuite aes, byte[] key, byte[] iv, byte[] input) {
        byte[] out = aes.createEncryptor(key, iv).doFinal(input);
        assertArrayEquals(input, aes.createDecryptor(key, iv).doFinal(out));
        return HEX.formatHex(out);
    }

    @Test
    void cbcNistVectorAndPkcs7() {
        AesCipherSuite aes = new AesCipherSuite();
        // NIST SP800-38A F.2.5
        assertEquals("f58c4c04d6e5f1ba779eabfb5f7bfbd6",
            roundTrip(aes, KEY, IV, HEX.parseHex("6bc1bee22e409f96e93d7e117393172a")));
        // With padding 2, a 5-byte input encrypts to one full 16-byte block, which is 32 hex
        // digits. Without it, the same kind of short input is refused, as the last test shows.
        aes.padding = 2;
        assertEquals("11567e234fd4575f682ce39def007307",
            roundTrip(aes, KEY, IV, "hello".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void mode7IsKeyWrap() {
        // RFC 3394 4.1
        AesCipherSuite aes = new AesCipherSuite();
        // Mode 7 takes no IV, and its 16-byte input grows to 24 bytes, which is 48 hex digits.
        aes.mode = 7;
        assertEquals("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5", roundTrip(aes,
            HEX.parseHex("000102030405060708090a0b0c0d0e0f"), null, HEX.parseHex("00112233445566778899aabbccddeeff")));
    }

    @Test
    void badInputThrowsCipherException() {
        assertThrows(CipherException.class, () -> new AesCipherSuite().createEncryptor(KEY, IV).doFinal(new byte[5]));
        // A 7-byte key is refused as soon as the encryptor is created, before any data is
        // processed.
        assertThrows(CipherException.class, () -> new AesCipherSuite().createEncryptor(new byte[7], IV));
    }
}
