package LorroBex;

/** A PKCS8ShroudedKeyBag, kept as DER. */
class PfxShroudedKeyBag extends BaseCodec {
    PfxShroudedKeyBag() {
        // 0x30 is the DER SEQUENCE tag the bag must start with.
        super(0x30);
    }
}
