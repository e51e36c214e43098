/*
 * Decodes a DER SEQUENCE (tag 0x30): salt, then iteration count, then an optional INTEGER that is
 * read and dropped, then an optional PRF algorithm. Each element starts where the previous decode
 * ended, and the method returns this.end whatever was consumed.
 */
package LorroBex;

/** PKCS#12 PBE parameters { salt, iterations }, also read as PBKDF2-params { salt, iterations, keyLength OPTIONAL, prf DEFAULT hmacWithSHA1 }. */
class Pbes1Params extends BaseCodec {
    byte[] salt;
    int iterations;
    AlgorithmParams prf = new AlgorithmParams();

    Pbes1Params() {
        super(0x30);
        // Kept as the PRF when the sequence has no prf element.
        this.prf.algorithmOid = "1.2.840.113549.2.7";
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        AsnOctetString salt = new AsnOctetString();
        AsnInteger iterations = new AsnInteger();
        pos = iterations.decode(bytes, salt.decode(bytes, pos));
        this.salt = salt.content;
        this.iterations = iterations.value;
        if (pos < this.end) {
            pos = new AsnInteger().decode(bytes, pos);
        }
        if (pos < this.end) {
            this.prf.decode(bytes, pos);
        }
        return this.end;
    }
}
