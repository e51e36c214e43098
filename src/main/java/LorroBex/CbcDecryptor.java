/*
 * Same JDK AES transform as CbcEncryptor, set up to decrypt.
 */
package LorroBex;

import javax.crypto.Cipher;

class CbcDecryptor extends CbcEncryptor {
    CbcDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize) throws CipherException {
        super(Cipher.DECRYPT_MODE, key, iv, mode, padding);
    }
}
