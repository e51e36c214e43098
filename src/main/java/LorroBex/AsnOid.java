/*
 * Converts an OBJECT IDENTIFIER between DER content bytes and dotted text. decodeValue, run by
 * BaseCodec.decode, fills id from content. writeTo encodes id back as base-128 arcs inside tag 6.
 */
package LorroBex;

import java.io.ByteArrayOutputStream;

/** An OBJECT IDENTIFIER in dotted form. */
class AsnOid extends BaseCodec {
    String id;

    AsnOid() {
        super(6);
    }

    @Override
    protected void decodeValue() {
        StringBuilder text = new StringBuilder();
        long value = 0;
        for (byte b : this.content) {
            // Each byte adds seven bits. A byte with its top bit clear (non-negative as a signed
            // byte) ends the arc.
            value = value << 7 | b & 0x7F;
            if (b >= 0) {
                if (text.length() == 0) {
                    // The first value packs two arcs as 40*X+Y, with X capped at 2: 43 gives 1.3,
                    // and 84 gives 2.4.
                    long first = Math.min(value / 40, 2);
                    text.append(first).append('.').append(value - 40 * first);
                } else {
                    text.append('.').append(value);
                }
                value = 0;
            }
        }
        this.id = text.toString();
    }

    @Override
    void writeTo(TagWriter out) {
        String[] arcs = this.id.split("\\.");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            // The loop starts at index 1 so the first two arcs are encoded together; for example
            // 1.2 becomes 42.
            long value = i == 1 ? Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
            int shift = 0;
            // Finds the highest 7-bit group. For example, 840 needs shift 7 and is written as 0x86
            // then 0x48.
            while (value >>> (shift + 7) != 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                bytes.write((int) (value >>> shift) & 0x7F | 0x80);
            }
            bytes.write((int) value & 0x7F);
        }
        out.writeTagged(bytes.toByteArray(), this.tag);
    }
}
