package LorroBex;

class PfxAttribute extends BaseCodec {
    AsnOid type = new AsnOid();
    AsnSet values = new AsnSet(0x31, BaseCodec::new);

    PfxAttribute() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        this.values.decode(bytes, this.type.decode(bytes, pos));
        return this.end;
    }
}
