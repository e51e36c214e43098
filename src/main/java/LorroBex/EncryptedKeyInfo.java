/*
 * Decodes a PKCS#8 encrypted private key: first the algorithm identifier, then the octet string
 * whose content becomes encryptedData.
 */
package LorroBex;

/** EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm, encryptedData OCTET STRING }. */
class EncryptedKeyInfo extends BaseCodec {
    AlgorithmParams algorithm = new AlgorithmParams();
    byte[] encryptedData;

    EncryptedKeyInfo() {
        super(0x30);
    }

    @Override
    protected int parseFrom(byte[] bytes, int pos) {
        AsnOctetString data = new AsnOctetString();
        // The algorithm's decode returns the offset just after it, which is where the octet string
        // starts.
        data.decode(bytes, this.algorithm.decode(bytes, pos));
        this.encryptedData = data.content;
        // Returns the end of the outer SEQUENCE rather than the inner offset.
        return this.end;
    }
}
