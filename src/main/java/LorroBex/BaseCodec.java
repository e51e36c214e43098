/*
 * Base of the DER decoders. decode checks the tag, reads the length, copies the content and
 * records end, then calls parseFrom. Subclasses override parseFrom to read nested fields; by
 * default it calls decodeValue to interpret content. Encoding goes through writeTo into a
 * TagWriter, which encode collects.
 */
package LorroBex;

import java.util.Arrays;

/** One DER element: tag, length and content; subclasses decode their fields from the content. */
class BaseCodec {
    int tag = -1;
    int length;
    byte[] content;
    boolean complete;
    int end;

    BaseCodec() {
    }

    BaseCodec(int tag) {
        this.tag = tag;
    }

    void decode(byte[] data) {
        decode(data, 0);
        if (!this.complete) {
            throw new CryptoException(446, "Error decoding.");
        }
    }

    /** Decodes the element at pos; another tag (or the end of data) leaves it incomplete and returns pos. */
    int decode(byte[] data, int pos) {
        this.complete = false;
        // Tag -1 accepts any tag. A mismatch leaves complete false, so callers can probe optional
        // fields.
        if (pos >= data.length || (this.tag != -1 && (data[pos] & 0xFF) != this.tag)) {
            return pos;
        }
        int p = pos + 1;
        int len = p < data.length ? data[p++] & 0xFF : -1;
        // Long form: 0x82 0x01 0x00 means two length bytes giving 256. Zero, or more than three,
        // length bytes are rejected.
        if (len >= 0x80) {
            int n = len - 0x80;
            if (n == 0 || n > 3 || p + n > data.length) {
                throw new CryptoException(446, "Error decoding.");
            }
            for (len = 0; n > 0; n--) {
                len = len << 8 | data[p++] & 0xFF;
            }
        }
        // len is -1 when the tag is the last byte. Either way, a length that overruns the data
        // fails instead of reading past the end.
        if (len < 0 || len > data.length - p) {
            throw new CryptoException(446, "Error decoding.");
        }
        // The tag is taken from the data, so an any-tag codec records which tag it read.
        this.tag = data[pos] & 0xFF;
        this.length = len;
        this.content = Arrays.copyOfRange(data, p, p + len);
        this.end = p + len;
        this.complete = true;
        // Returns what parseFrom returns, by default end, the position just after this element.
        return parseFrom(data, p);
    }

    protected int parseFrom(byte[] data, int pos) {
        decodeValue();
        return this.end;
    }

    protected void decodeValue() {
    }

    int parseRemaining(byte[] data, int pos) {
        return this.end;
    }

    void readFrom(TagWriter in) {
        // A mismatched element returns the same position, so the reader's position stays put.
        in.pos = decode(in.data, in.pos);
    }

    void writeTo(TagWriter out) {
        if (this.content != null) {
            out.writeTagged(this.content, this.tag);
        }
    }

    byte[] encode() {
        TagWriter out = new TagWriter();
        writeTo(out);
        return out.toByteArray();
    }

    byte[] getBytes() {
        return this.content;
    }
}
