/*
 * Decodes a DER SEQUENCE of an object identifier followed by a SET (tag 0x31) of values, each
 * value read as a plain BaseCodec made by the supplier.
 */
package LorroBex;

import java.util.function.Supplier;

class PfxAttribute extends BaseCodec {
    AsnOid type = new AsnOid();
    AsnSet values = new AsnSet(0x31, new Supplier<BaseCodec>() {
        @Override
        public BaseCodec get() {
            return new BaseCodec();
        }
    });

    PfxAttribute() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        this.values.decode(bytes, this.type.decode(bytes, pos));
        return this.end;
    }
}
