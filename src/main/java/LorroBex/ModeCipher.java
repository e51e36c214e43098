/*
 * Maps the encrypt flag to a Cipher mode and passes the key, no IV and fixed settings to
 * CbcEncryptor.
 */
package LorroBex;

import javax.crypto.Cipher;

/** AES key wrap (RFC 3394). */
class ModeCipher extends CbcEncryptor {

    ModeCipher(byte[] key, boolean encrypt) throws CipherException {
        super(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, null, 7, 1);
    }
}
