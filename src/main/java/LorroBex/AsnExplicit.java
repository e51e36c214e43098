package LorroBex;

/** An explicit context tag [n] around one element, which is set before decoding. */
class AsnExplicit extends BaseCodec {
    BaseCodec element;

    AsnExplicit(int n) {
        super(0xA0 | n);
    }

    @Override
    protected int parseFrom(byte[] data, int pos) {
        // element must be assigned before decoding; its own end is ignored, and the whole tagged
        // block is consumed.
        this.element.decode(data, pos);
        return this.end;
    }
}
