/*
 * Holder for a private key's type, encoded bytes and key object.
 */
package LorroBex;

import java.security.PrivateKey;

class PrivateKeyData {
    int keyType;
    byte[] encoded;
    PrivateKey key;

    PrivateKey toPrivateKey() {
        return this.key;
    }
}
