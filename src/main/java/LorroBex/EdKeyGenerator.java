package LorroBex;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;

/** Derives the public key of an Ed25519 or Ed448 private key; publicKey is the BIT STRING value (00, then the key). */
class EdKeyGenerator {
    byte[] privateKey;
    byte[] publicKey;
    private String algorithm;

    void setAlgorithm(String oid) {
        this.algorithm = oid;
    }

    void derivePublicKey() {
        byte[] key = this.algorithm.equals("1.3.101.113")
                ? new Ed448PrivateKeyParameters(this.privateKey, 0).generatePublicKey().getEncoded()
                : new Ed25519PrivateKeyParameters(this.privateKey, 0).generatePublicKey().getEncoded();
        // Adds one leading byte, left at 0, for the BIT STRING unused-bits count. For example, a
        // 32-byte Ed25519 key gives 33 bytes.
        this.publicKey = new byte[key.length + 1];
        System.arraycopy(key, 0, this.publicKey, 1, key.length);
    }
}
