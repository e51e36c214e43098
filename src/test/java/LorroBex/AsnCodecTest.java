/*
 * Encodes and decodes single values and a nested structure as tag-length-value bytes. The tests
 * check the exact hex output and that decoding then re-encoding returns the original bytes.
 * Malformed input must raise CryptoException code 446 with a specific message.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class AsnCodecTest {
    static final HexFormat HEX = HexFormat.of();

    /**
     * Every decode failure in these tests uses code 446, so only the message tells the cases
     * apart.
     */
    static void assertDecodeError(String message, BaseCodec codec, byte[] bytes) {
        CryptoException e = assertThrows(CryptoException.class, () -> codec.decode(bytes));
        assertEquals(446, e.getCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    void integerEncodesAndDecodes() {
        AsnInteger integer = new AsnInteger();
        integer.value = -129;
        // -129 needs two bytes in two's complement, ff7f, which follow tag 02 and length 02.
        assertEquals("0202ff7f", HEX.formatHex(integer.encode()));
        integer.decode(HEX.parseHex("020103"));
        assertEquals(3, integer.value);
        // A five-byte integer body is refused with the generic message.
        assertDecodeError("Error decoding.", new AsnInteger(), HEX.parseHex("02050102030405"));
    }

    @Test
    void nullEncodesAndRejectsContent() {
        assertEquals("0500", HEX.formatHex(new NullTagCodec().encode()));
        // A NULL with a length of 1 is refused with its own message.
        assertDecodeError("Error decoding: malformed NULL.", new NullTagCodec(), HEX.parseHex("050100"));
    }

    @Test
    void chainedDecoderDecodesAndEncodesTheSameBytes() {
        byte[] pfx = HEX.parseHex("3016020103301106092a864886f70d010701a00404023000");
        ChainedDecoder data = new ChainedDecoder();
        data.decode(pfx);
        assertEquals(3, data.version.value);
        assertEquals("3000", HEX.formatHex(data.authSafe.data));
        // Re-encoding must reproduce the input exactly, and cutting the input to its first 12
        // bytes makes decoding fail.
        assertArrayEquals(pfx, data.encode());
        assertDecodeError("Error decoding.", new ChainedDecoder(), Arrays.copyOf(pfx, 12));
    }
}
