/*
 * Runs the XTEA block cipher in place on the first 8 bytes of an array. expandKey reads four key
 * words. decryptBlock runs encryptBlock's steps in reverse, so with the same words, rounds and
 * mode it restores the block.
 */
package LorroBex;

/** XTEA on one 64-bit block: 128-bit key, rounds/2 cycles; mode 0 reads big-endian words, any other mode little-endian. */
class CipherEngine {
    private static final int DELTA = 0x9E3779B9;

    /**
     * Key words are always read big-endian, whatever mode the blocks use. The key needs at least
     * 16 bytes.
     */
    static void expandKey(byte[] key, int[] roundKeys) {
        for (int i = 0; i < 4; i++) {
            roundKeys[i] = readWord(key, i * 4, 0);
        }
    }

    static void encryptBlock(byte[] b, int[] k, int rounds, int mode) {
        int v0 = readWord(b, 0, mode);
        int v1 = readWord(b, 4, mode);
        int sum = 0;
        // Each cycle is two half-rounds, so rounds 64 give 32 cycles, and an odd count drops its
        // last round.
        for (int i = 0; i < rounds / 2; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        }
        writeWord(b, 0, v0, mode);
        writeWord(b, 4, v1, mode);
    }

    static void decryptBlock(byte[] b, int[] k, int rounds, int mode) {
        int v0 = readWord(b, 0, mode);
        int v1 = readWord(b, 4, mode);
        // Starts from the sum encryption ends with, DELTA times the cycle count, wrapping in int
        // just as encryption did.
        int sum = DELTA * (rounds / 2);
        for (int i = 0; i < rounds / 2; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
        }
        writeWord(b, 0, v0, mode);
        writeWord(b, 4, v1, mode);
    }

    private static int readWord(byte[] b, int off, int mode) {
        int w = 0;
        for (int i = 0; i < 4; i++) {
            // Mode 0 makes byte 0 the highest; otherwise byte 3 is. For example, bytes 01 02 03 04
            // give 0x01020304 or 0x04030201.
            w |= (b[off + (mode == 0 ? i : 3 - i)] & 0xFF) << (24 - 8 * i);
        }
        return w;
    }

    private static void writeWord(byte[] b, int off, int w, int mode) {
        for (int i = 0; i < 4; i++) {
            b[off + (mode == 0 ? i : 3 - i)] = (byte) (w >>> (24 - 8 * i));
        }
    }
}
