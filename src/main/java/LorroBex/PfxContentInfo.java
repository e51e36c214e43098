/*
 * Decodes a ContentInfo SEQUENCE: the content type identifier picks what the explicit [0] element
 * holds, an OCTET STRING for PKCS#7 data (1.2.840.113549.1.7.1), a PfxEncryptedContent for
 * encrypted data (1.2.840.113549.1.7.6), otherwise a plain BaseCodec. Only the first case fills
 * data, and only the second fills encryptedData.
 */
package LorroBex;

/** ContentInfo: data (an OCTET STRING) or encrypted data, by content type. */
class PfxContentInfo extends BaseCodec {
    AsnOid contentType = new AsnOid();
    AsnExplicit content = new AsnExplicit(0);
    byte[] data;
    PfxEncryptedContent encryptedData;

    PfxContentInfo() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        pos = this.contentType.decode(bytes, pos);
        String type = String.valueOf(this.contentType.id);
        if (type.equals("1.2.840.113549.1.7.1")) {
            this.content.element = new AsnOctetString();
        } else if (type.equals("1.2.840.113549.1.7.6")) {
            this.content.element = this.encryptedData = new PfxEncryptedContent();
        } else {
            this.content.element = new BaseCodec();
        }
        this.content.decode(bytes, pos);
        if (this.content.element instanceof AsnOctetString) {
            this.data = this.content.element.content;
        }
        return this.end;
    }
}
