/*
 * Wraps one JCE Cipher. init picks the cipher, keys it and sets its direction, then process feeds
 * data through it. Calls before the last one return output as it becomes available, and the last
 * call finishes the operation.
 */
package LorroBex;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The ciphers of the PKCS#12 PBE schemes: "rc4", "tripledes" and "rc2", the block ciphers in CBC with PKCS#7 padding. */
class SymmetricCipher {
    private Cipher cipher;

    void init(String algorithm, byte[] key, byte[] iv, boolean decrypt, int mode, int padding) throws Exception {
        int opmode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        // Any algorithm name other than "rc4" or "rc2" falls through to DESede, so a misspelt name
        // still gets triple DES.
        if (algorithm.equals("rc4")) {
            this.cipher = Cipher.getInstance("ARCFOUR");
            this.cipher.init(opmode, new SecretKeySpec(key, "ARCFOUR"));
        } else if (algorithm.equals("rc2")) {
            this.cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
            // The effective key bits follow the key length; a 5-byte key gives 40 bits.
            this.cipher.init(opmode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8, iv));
        } else {
            this.cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            this.cipher.init(opmode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        }
    }

    byte[] process(byte[] data, int offset, int length, boolean last) throws Exception {
        // doFinal handles the padding and resets the cipher for reuse; for a block cipher, update
        // can return null when the input fills no whole block.
        return last ? this.cipher.doFinal(data, offset, length) : this.cipher.update(data, offset, length);
    }
}
