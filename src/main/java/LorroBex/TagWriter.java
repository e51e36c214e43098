/*
 * Writes DER elements to an internal buffer. writeTagged writes the tag byte, the length and then
 * the content, and wrapWithTag turns everything written so far into the content of one enclosing
 * element. Built with data, it also serves as the read position that an octet string reads from.
 */
package LorroBex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** Writes DER elements; over given data it reads them from pos. */
class TagWriter {
    byte[] data;
    int pos;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    TagWriter() {
    }

    TagWriter(byte[] data) {
        this.data = data;
    }

    byte[] readOctetString() {
        AsnOctetString value = new AsnOctetString();
        value.readFrom(this);
        return value.content;
    }

    void writeRaw(byte[] bytes) {
        this.out.writeBytes(bytes);
    }

    /**
     * The tag goes out as a single byte, so only one-byte tags fit.
     */
    void writeTagged(byte[] content, int tag) {
        this.out.write(tag);
        int n = content.length;
        // Lengths under 128 take the short one-byte form.
        if (n < 0x80) {
            this.out.write(n);
        } else {
            // This is the number of bytes needed for n: for 200, numberOfLeadingZeros is 24, so k
            // is 1 and the length is written as 0x81 0xC8; for 256, k is 2, giving 0x82 0x01 0x00.
            int k = (39 - Integer.numberOfLeadingZeros(n)) / 8;
            this.out.write(0x80 | k);
            for (int i = k - 1; i >= 0; i--) {
                // write keeps only the low 8 bits, so each step emits one byte, high byte first.
                this.out.write(n >>> (8 * i));
            }
        }
        writeRaw(content);
    }

    void writeTag(int tag) {
        writeTagged(new byte[0], tag);
    }

    void writeInteger(int value, int tag) {
        // toByteArray gives minimal two's complement, so 128 becomes 00 80 and the value keeps its
        // sign.
        writeTagged(BigInteger.valueOf(value).toByteArray(), tag);
    }

    /**
     * Children must be written first; the buffer is reset and then refilled with the single
     * enclosing element.
     */
    void wrapWithTag(int tag) {
        byte[] written = this.out.toByteArray();
        this.out.reset();
        writeTagged(written, tag);
    }

    byte[] toByteArray() {
        return this.out.toByteArray();
    }

    /** True if the bytes hold exactly one complete element. */
    static boolean isValidEncoding(byte[] bytes) {
        BaseCodec element = new BaseCodec();
        try {
            return element.decode(bytes, 0) == bytes.length && element.complete;
        } catch (CryptoException e) {
            return false;
        }
    }
}
