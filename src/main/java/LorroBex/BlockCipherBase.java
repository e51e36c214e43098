/*
 * Runs a subclass's single-block transform over a whole buffer in doFinal. It pads when
 * encrypting, chains blocks by mode using a copy of the IV as the feedback register, and strips
 * padding after decrypting. The forward flag picks the direction. Each step copies a block into
 * block, calls transform, and reads the result back.
 */
package LorroBex;

import java.util.Arrays;

/** A block transform run in CBC (1), ECB (2), OFB (3) or CFB (4) mode, with PKCS#7 padding (2) or none. */
abstract class BlockCipherBase implements CipherTransform {
    protected byte[] block;
    protected int variant;
    protected boolean forward;
    protected boolean ready;
    private final byte[] iv;
    private final int padding;

    BlockCipherBase(byte[] iv, int inputBlockSize, int outputBlockSize, int cipherMode, int paddingMode, int feedbackBits) {
        this.block = new byte[inputBlockSize];
        this.iv = iv;
        this.variant = cipherMode;
        this.padding = paddingMode;
    }

    /** Transforms {@link #block} in place. */
    protected abstract void transform() throws Exception;

    public byte[] doFinal(byte[] input) {
        int n = this.block.length;
        byte[] data = input;
        if (this.forward && this.padding == 2) {
            // Padding always adds 1 to n bytes, each equal to the count. With n=16, 20 bytes gain
            // 12 bytes of value 12, and 16 bytes gain a full block of 16s.
            int pad = n - input.length % n;
            data = Arrays.copyOf(input, input.length + pad);
            Arrays.fill(data, input.length, data.length, (byte) pad);
        }
        // Unpadded input, and any ciphertext, must be whole blocks.
        if (data.length % n != 0) {
            throw new CryptoException(0, "Input length is not a multiple of the block size.");
        }
        byte[] out = new byte[data.length];
        try {
            // The IV is cloned so that updating the register leaves the stored IV intact, and each
            // doFinal restarts from it.
            byte[] reg = this.iv == null ? null : this.iv.clone();
            for (int off = 0; off < data.length; off += n) {
                if (this.variant == 2) {
                    System.arraycopy(data, off, this.block, 0, n);
                    transform();
                    System.arraycopy(this.block, 0, out, off, n);
                } else if (this.variant == 3 || this.variant == 4) {
                    System.arraycopy(reg, 0, this.block, 0, n);
                    transform();
                    for (int i = 0; i < n; i++) {
                        out[off + i] = (byte) (data[off + i] ^ this.block[i]);
                    }
                    // OFB feeds back the transform output. CFB feeds back the ciphertext, which is
                    // out when encrypting and data when decrypting.
                    if (this.variant == 3) {
                        System.arraycopy(this.block, 0, reg, 0, n);
                    } else {
                        System.arraycopy(this.forward ? out : data, off, reg, 0, n);
                    }
                } else if (this.forward) {
                    for (int i = 0; i < n; i++) {
                        this.block[i] = (byte) (data[off + i] ^ reg[i]);
                    }
                    transform();
                    System.arraycopy(this.block, 0, out, off, n);
                    System.arraycopy(this.block, 0, reg, 0, n);
                } else {
                    System.arraycopy(data, off, this.block, 0, n);
                    transform();
                    for (int i = 0; i < n; i++) {
                        out[off + i] = (byte) (this.block[i] ^ reg[i]);
                    }
                    System.arraycopy(data, off, reg, 0, n);
                }
            }
            // The last byte gives the pad count; for example, 0x04 drops four bytes.
            if (!this.forward && this.padding == 2 && out.length > 0) {
                out = Arrays.copyOf(out, out.length - (out[out.length - 1] & 0xFF));
            }
        } catch (Exception e) {
            // Any failure in transform, or a missing IV in a chaining mode, comes out as
            // CipherException.
            throw new CipherException(e);
        }
        return out;
    }
}
