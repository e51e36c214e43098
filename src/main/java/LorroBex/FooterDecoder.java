package LorroBex;

/** The optional MAC data of a PFX, kept as DER. */
class FooterDecoder extends BaseCodec {
    FooterDecoder() {
        // 0x30 is the DER tag of a SEQUENCE, the outer type of the MAC data.
        super(0x30);
    }
}
