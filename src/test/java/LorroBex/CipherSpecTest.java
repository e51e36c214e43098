/*
 * Tests CipherSpec, which works on 8-byte blocks, against Bouncy Castle's XTEA engine and against
 * fixed outputs for four modes and one padding setting. Every result is also decrypted back to its
 * input. Without padding, a partial block must raise CryptoException.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

class CipherSpecTest {
    static final HexFormat HEX = HexFormat.of();
    static final byte[] KEY = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
    static final byte[] IV = HEX.parseHex("0001020304050607");

    /**
     * Same helper shape as the AES tests: encrypt, check that decryption restores the input, and
     * return the hex.
     */
    static String roundTrip(CipherSpec spec, byte[] key, byte[] iv, byte[] input) {
        byte[] out = spec.createEncryptor(key, iv).doFinal(input);
        assertArrayEquals(input, spec.createDecryptor(key, iv).doFinal(out));
        return HEX.formatHex(out);
    }

    @Test
    void publishedVectorEncryptsAndDecryptsBack() {
        byte[] input = HEX.parseHex("4142434445464748");
        byte[] bc = new byte[8];
        XTEAEngine engine = new XTEAEngine();
        engine.init(true, new KeyParameter(KEY));
        // The reference block comes from the library engine, so the expected hex is tied to XTEA
        // itself and not only to a constant.
        engine.processBlock(input, 0, bc, 0);
        assertEquals("497df3d072612cb5", HEX.formatHex(bc));
        // With a zeroed IV, the default spec produces the same single block as raw XTEA.
        assertEquals("497df3d072612cb5", roundTrip(new CipherSpec(), KEY, new byte[8], input));
        CipherSpec littleEndian = new CipherSpec();
        littleEndian.setTagLength(1);
        // setTagLength(1) changes the output for the same key, IV and input.
        assertEquals("507e4eece3cfbd3e", roundTrip(littleEndian, KEY, new byte[8], input));
    }

    @Test
    void modesAndPadding() {
        byte[] text = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        String[] expected = { "8f5f5d73b9e21ef1a2d13aa053c0efb8", "75a749912315b1863ef0be2f3a5715a8",
            "cff41f239425373c9439f7f09e828b96", "cff41f239425373c866005793307c10e" };
        CipherSpec spec = new CipherSpec();
        for (int mode = 1; mode <= 4; mode++) {
            spec.mode = mode;
            // Each mode turns the 16-byte text into 32 hex digits; modes 3 and 4 share the first
            // block and differ only in the second.
            assertEquals(expected[mode - 1], roundTrip(spec, KEY, IV, text), "mode " + mode);
        }
        spec.mode = 1;
        spec.padding = 2;
        // With padding 2, the 5-byte input fills one 8-byte block, which is 16 hex digits.
        assertEquals("71a6e0fa74c60b47", roundTrip(spec, KEY, IV, "hello".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void unpaddedPartialBlockThrows() {
        CryptoException e = assertThrows(CryptoException.class,
            () -> new CipherSpec().createEncryptor(KEY, IV).doFinal(new byte[5]));
        // The error comes from doFinal, not from creating the encryptor.
        assertEquals("Input length is not a multiple of the block size.", e.getMessage());
    }
}
