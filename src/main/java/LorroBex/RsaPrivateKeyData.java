/*
 * Decodes an RSA private key SEQUENCE by skipping the version and then reading the eight INTEGERs
 * in their fixed order.
 */
package LorroBex;

/** RSAPrivateKey: version, then eight INTEGERs kept as raw content. */
class RsaPrivateKeyData extends BaseCodec {
    BaseCodec modulus = new BaseCodec(2);
    BaseCodec publicExponent = new BaseCodec(2);
    BaseCodec privateExponent = new BaseCodec(2);
    BaseCodec prime1 = new BaseCodec(2);
    BaseCodec prime2 = new BaseCodec(2);
    BaseCodec exponent1 = new BaseCodec(2);
    BaseCodec exponent2 = new BaseCodec(2);
    BaseCodec coefficient = new BaseCodec(2);

    RsaPrivateKeyData() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        // A throwaway codec reads the version, which is not stored.
        pos = new BaseCodec(2).decode(bytes, pos);
        // Order matters: DER fields are positional, so swapping two entries swaps their values.
        for (BaseCodec field : new BaseCodec[] {this.modulus, this.publicExponent, this.privateExponent, this.prime1,
                this.prime2, this.exponent1, this.exponent2, this.coefficient}) {
            pos = field.decode(bytes, pos);
        }
        return this.end;
    }
}
