/*
 * Decodes a DER SEQUENCE of two algorithm identifiers: the key derivation function, whose parsed
 * parameters are cast to Pbes1Params, and the encryption scheme read right after it.
 */
package LorroBex;

/** PBES2-params ::= SEQUENCE { keyDerivationFunc (PBKDF2), encryptionScheme }. */
class Pbes2Params extends BaseCodec {
    Pbes1Params keyDerivation;
    AlgorithmParams encryptionScheme = new AlgorithmParams();

    Pbes2Params() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        AlgorithmParams keyDerivationFunc = new AlgorithmParams();
        this.encryptionScheme.decode(bytes, keyDerivationFunc.decode(bytes, pos));
        this.keyDerivation = (Pbes1Params) keyDerivationFunc.parameters;
        return this.end;
    }
}
