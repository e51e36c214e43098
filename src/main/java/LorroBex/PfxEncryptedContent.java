/*
 * Reads and discards the version INTEGER, then decodes the EncryptedContentInfo starting right
 * after it.
 */
package LorroBex;

/** EncryptedData ::= SEQUENCE { version, encryptedContentInfo }. */
class PfxEncryptedContent extends BaseCodec {
    PfxEncryptedContentInfo contentInfo = new PfxEncryptedContentInfo();

    PfxEncryptedContent() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        this.contentInfo.decode(bytes, new AsnInteger().decode(bytes, pos));
        return this.end;
    }
}
