/*
 * Configures an AES cipher with a single 128-bit block size, a 128-bit IV and a default 256-bit
 * key. Key and IV generation draw random bytes sized from these bit counts. Both transform
 * factories return a ModeCipher when mode equals 7, which never receives the IV. Otherwise they
 * return a CBC encryptor or decryptor built from the current mode, padding and block size.
 */
package LorroBex;

// ============================================================================
// AesCipherSuite
// ============================================================================

/**
 * AES cipher suite.
 */
public class AesCipherSuite extends BaseCipher {

    // ========================================
    // Constructor
    // ========================================

    public AesCipherSuite() {
        keySizes = new KeySizeSpec[] { new KeySizeSpec(128, 256, 64) };
        blockSizes = new KeySizeSpec[] { new KeySizeSpec(128, 128, 0) };
        ivSize = 128;
        blockSize = 128;
        keySize = 256;
        mode = 1;
        padding = 1;
    }

    // ========================================
    // BaseCipher
    // ========================================

    @Override
    public void generateKey() throws CipherException {
        // keySize is counted in bits, so the default of 256 asks for 32 random bytes.
        setKey(RandomBytes.generate(keySize / 8));
    }

    @Override
    public void generateIv() throws CipherException {
        setIv(RandomBytes.generate(ivSize / 8));
    }

    @Override
    public CipherTransform createDecryptor(
        byte[] key, byte[] iv) throws CipherException{
        if (mode == 7)
            return new ModeCipher(key, false);
        else
            return new CbcDecryptor(key, iv, mode, padding, blockSize);
    }

    @Override
    public CipherTransform createEncryptor(
        byte[] key, byte[] iv) throws CipherException{
        if (mode == 7)
            return new ModeCipher(key, true);
        else
            return new CbcEncryptor(key, iv, mode, padding, blockSize);
    }
}
