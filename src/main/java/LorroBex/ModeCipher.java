package LorroBex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES key wrap (RFC 3394). */
class ModeCipher implements CipherTransform {
    private final Cipher cipher;

    ModeCipher(byte[] key, boolean encrypt) throws CipherException {
        try {
            this.cipher = Cipher.getInstance("AES/KW/NoPadding");
            this.cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }

    public byte[] doFinal(byte[] input) {
        try {
            return this.cipher.doFinal(input);
        } catch (Exception e) {
            throw new CipherException(e);
        }
    }
}
