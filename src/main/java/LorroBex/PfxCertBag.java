/*
 * Decodes a SEQUENCE of a certificate type identifier and an explicit [0] element holding the
 * certificate bytes as an OCTET STRING.
 */
package LorroBex;

class PfxCertBag extends BaseCodec {
    AsnOid certId = new AsnOid();
    AsnExplicit certValue = new AsnExplicit(0);

    PfxCertBag() {
        super(0x30);
        this.certValue.element = new AsnOctetString();
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        this.certValue.decode(bytes, this.certId.decode(bytes, pos));
        return this.end;
    }
}
