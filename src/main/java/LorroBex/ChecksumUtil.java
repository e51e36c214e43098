package LorroBex;

/** CRC-32 (polynomial 0xEDB88320) one byte at a time, without the initial and final inversion. */
class ChecksumUtil {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // Reflected form: shifts right and XORs in the polynomial when the low bit is set.
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    static int update(int crc, byte b) {
        // Starts from the crc given and returns it without inversion; for standard CRC-32, start
        // at 0xFFFFFFFF and invert the final result.
        return TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }
}
