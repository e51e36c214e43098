/*
 * Decodes and re-encodes a PKCS#8 key structure, keeping the optional public key as its raw bytes
 * so that writeTo can copy them back unchanged.
 */
package LorroBex;

import java.util.Arrays;

/** PKCS#8 PrivateKeyInfo { version, algorithm, privateKey, [0] attributes (dropped), [1] publicKey (kept as DER) }. */
class PrivateKeyInfoData extends BaseCodec {
    AsnInteger version = new AsnInteger();
    AlgorithmParams algorithm = new AlgorithmParams();
    AsnOctetString privateKey = new AsnOctetString();
    byte[] publicKey;

    PrivateKeyInfoData() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        pos = this.privateKey.decode(bytes, this.algorithm.decode(bytes, this.version.decode(bytes, pos)));
        // The [0] field is read only to move past it; nothing of it is kept or written back.
        pos = new BaseCodec(0xA0).decode(bytes, pos);
        BaseCodec publicKey = new BaseCodec(0x81);
        // The span from pos to the codec's end, tag included, is copied only when the decode moves
        // past pos.
        if (publicKey.decode(bytes, pos) > pos) {
            this.publicKey = Arrays.copyOfRange(bytes, pos, publicKey.end);
        }
        return this.end;
    }

    @Override
    void writeTo(TagWriter out) {
        TagWriter fields = new TagWriter();
        this.version.writeTo(fields);
        this.algorithm.writeTo(fields);
        this.privateKey.writeTo(fields);
        if (this.publicKey != null && this.publicKey.length > 0) {
            fields.writeRaw(this.publicKey);
        }
        fields.wrapWithTag(this.tag);
        out.writeRaw(fields.toByteArray());
    }
}
