/*
 * Skips the content type identifier, decodes the encryption algorithm, then reads the encrypted
 * bytes from the element tagged 0x80.
 */
package LorroBex;

/** EncryptedContentInfo ::= SEQUENCE { contentType, contentEncryptionAlgorithm, [0] IMPLICIT encryptedContent }. */
class PfxEncryptedContentInfo extends BaseCodec {
    AlgorithmParams algorithm = new AlgorithmParams();
    BaseCodec encryptedContent = new BaseCodec(0x80);

    PfxEncryptedContentInfo() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        pos = this.algorithm.decode(bytes, new AsnOid().decode(bytes, pos));
        this.encryptedContent.decode(bytes, pos);
        return this.end;
    }
}
