/*
 * Wraps a JDK AES Cipher built from numeric mode and padding codes. The constructor picks the
 * transformation and initialises it once. doFinal then runs each whole input through it and turns
 * JDK failures into CipherException.
 */
package LorroBex;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES through the JDK: mode 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 7 key wrap; padding 1 none, 2 PKCS#7, 5 ISO 10126. */
class CbcEncryptor implements CipherTransform {
    /**
     * Indexed by mode code. A code whose entry is null or outside the array, such as 6, fails in
     * the constructor as CipherException.
     */
    private static final String[] MODES = { null, "CBC", "ECB", "OFB", "CFB", "CTS", null, "KW" };
    /**
     * PKCS5Padding is the JDK name that gives PKCS#7 padding for AES blocks.
     */
    private static final String[] PADDINGS = { null, "NoPadding", "PKCS5Padding", null, null, "ISO10126Padding" };
    private final Cipher cipher;

    CbcEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize) throws CipherException {
        this(Cipher.ENCRYPT_MODE, key, iv, mode, padding);
    }

    protected CbcEncryptor(int opmode, byte[] key, byte[] iv, int mode, int padding) throws CipherException {
        try {
            this.cipher = Cipher.getInstance("AES/" + MODES[mode] + "/" + PADDINGS[padding]);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            // ECB and key wrap take no IV; the other modes are given one from iv.
            if (mode == 2 || mode == 7) {
                this.cipher.init(opmode, spec);
            } else {
                this.cipher.init(opmode, spec, new IvParameterSpec(iv));
            }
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
