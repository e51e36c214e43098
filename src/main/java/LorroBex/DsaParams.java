package LorroBex;

/** Dss-Parms ::= SEQUENCE { p, q, g }, kept as raw INTEGER content. */
class DsaParams extends BaseCodec {
    BaseCodec p = new BaseCodec(2);
    BaseCodec q = new BaseCodec(2);
    BaseCodec g = new BaseCodec(2);

    DsaParams() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        // Decodes p, q and g in order, each starting where the previous one ended. The return
        // value is the end of the whole sequence.
        this.g.decode(bytes, this.q.decode(bytes, this.p.decode(bytes, pos)));
        return this.end;
    }
}
