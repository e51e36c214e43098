/*
 * Checks RangeEncoder by round trip. Symbols are encoded with adaptive probabilities, the bytes
 * are written out, and the xz library's RangeDecoderFromBuffer reads them back using fresh tables
 * with the same starting values. The tests also fix the exact output bytes, the length reported by
 * flush, and the bit prices.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.rangecoder.RangeDecoderFromBuffer;

class RangeEncoderTest {

    /**
     * Every probability starts at 1024, half of the 2048 scale, so the first bit of each slot is
     * an even guess.
     */
    private static short[] probs(int n) {
        short[] p = new short[n];
        Arrays.fill(p, (short) 1024);
        return p;
    }

    /**
     * Called after flush; len is the count flush returned, used as both the buffer size and the
     * input length.
     */
    private static RangeDecoderFromBuffer decoder(RangeEncoder enc, int len) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.writeTo(out);
        // The dummy ArrayCache allocates fresh arrays and reuses none.
        RangeDecoderFromBuffer dec = new RangeDecoderFromBuffer(len, ArrayCache.getDummyCache());
        dec.prepareInputBuffer(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), len);
        return dec;
    }

    @Test
    void encodesAndDecodesBack() throws Exception {
        RangeEncoder enc = new RangeEncoder(64);
        short[] t = probs(256), rt = probs(16), bp = probs(2);
        // Both 8-bit symbols share table t, so the second is coded with probabilities already
        // moved by the first.
        enc.encodeTree(t, 0x41);
        enc.encodeTree(t, 0x42);
        enc.encodeReverseTree(rt, 11);
        enc.encodeDirectBits(0x2A5, 10);
        enc.encodeBit(bp, 1, 1);
        // Here the size before flush equals the length flush returns.
        assertEquals(8, enc.getSize());
        assertEquals(8, enc.flush());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.writeTo(out);
        assertArrayEquals(HexFormat.of().parseHex("00414365be963000"), out.toByteArray());

        RangeDecoderFromBuffer dec = decoder(enc, 8);
        short[] t2 = probs(256), rt2 = probs(16), bp2 = probs(2);
        assertEquals(0x41, dec.decodeBitTree(t2));
        assertEquals(0x42, dec.decodeBitTree(t2));
        assertEquals(11, dec.decodeReverseBitTree(rt2));
        assertEquals(0x2A5, dec.decodeDirectBits(10));
        assertEquals(1, dec.decodeBit(bp2, 1));
        // isFinished confirms that every input byte was consumed.
        assertTrue(dec.isFinished());
    }

    @Test
    void carriesAndPendingBytesDecodeBack() throws Exception {
        // skewed bits make carries into cached bytes and runs of pending 0xFF bytes
        RangeEncoder enc = new RangeEncoder(4096);
        short[] p = probs(4);
        int[] bits = new int[20000];
        Random random = new Random(42);
        for (int i = 0; i < bits.length; i++) {
            bits[i] = random.nextInt(10) < 9 ? 0 : 1;
            enc.encodeBit(p, i & 3, bits[i]);
        }
        int len = enc.flush();
        assertEquals(1214, len);
        RangeDecoderFromBuffer dec = decoder(enc, len);
        short[] q = probs(4);
        for (int i = 0; i < bits.length; i++) {
            // The decoder's tables start fresh and adapt the same way, so each bit must come back
            // in order.
            assertEquals(bits[i], dec.decodeBit(q, i & 3), "bit " + i);
        }
        assertTrue(dec.isFinished());
    }

    @Test
    void pricesBitsInSixteenths() {
        // Prices are in sixteenths of a bit, so at an even probability a 0 costs 16 and a 1 costs
        // 17, about one bit each.
        assertEquals(16, RangeEncoder.bitPrice(1024, 0));
        assertEquals(17, RangeEncoder.bitPrice(1024, 1));
        // At 2000 of 2048 a 0 is nearly certain and costs 1, while a 1 costs 91.
        assertEquals(1, RangeEncoder.bitPrice(2000, 0));
        assertEquals(91, RangeEncoder.bitPrice(2000, 1));
        // 0x41 has two 1 bits and six 0 bits, all at 1024, so the price is 2 × 17 + 6 × 16 = 130.
        assertEquals(130, RangeEncoder.treePrice(probs(256), 0x41));
        // 11 is four bits with three 1s and one 0, so the price is 3 × 17 + 16 = 67.
        assertEquals(67, RangeEncoder.reverseTreePrice(probs(16), 11));
        assertEquals(160, RangeEncoder.toTableIndex(10));
    }
}
