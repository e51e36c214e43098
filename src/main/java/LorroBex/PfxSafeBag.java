/*
 * Decodes one PKCS#12 safe bag: the bag id is read first and picks the codec that the explicit [0]
 * value decodes into, then the attribute set is read as PfxAttribute items.
 */
package LorroBex;

import java.util.function.Supplier;

/** SafeBag ::= SEQUENCE { bagId, [0] bagValue, bagAttributes SET OPTIONAL }. */
class PfxSafeBag extends BaseCodec {
    AsnOid bagId = new AsnOid();
    AsnExplicit bagValue = new AsnExplicit(0);
    AsnSet bagAttributes = new AsnSet(0x31, new Supplier<BaseCodec>() {
        @Override
        public BaseCodec get() {
            return new PfxAttribute();
        }
    });

    PfxSafeBag() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        // The id has to be read before the value, since the element chosen below depends on it;
        // any id not listed gets a generic BaseCodec.
        pos = this.bagId.decode(bytes, pos);
        String id = String.valueOf(this.bagId.id);
        if (id.equals("1.2.840.113549.1.12.10.1.1")) {
            this.bagValue.element = new PrivateKeyInfoData();
        } else if (id.equals("1.2.840.113549.1.12.10.1.2")) {
            this.bagValue.element = new PfxShroudedKeyBag();
        } else if (id.equals("1.2.840.113549.1.12.10.1.3")) {
            this.bagValue.element = new PfxCertBag();
        } else {
            this.bagValue.element = new BaseCodec();
        }
        // The attributes start where the value's decode stopped, and the method returns this.end
        // rather than that position.
        this.bagAttributes.decode(bytes, this.bagValue.decode(bytes, pos));
        return this.end;
    }
}
