/*
 * Abstract base for symmetric ciphers. It holds the key, IV, sizes, mode and padding. Subclasses
 * generate the key and IV and create the encrypting and decrypting transforms from a key and IV.
 */
package LorroBex;

public abstract class BaseCipher {
    protected KeySizeSpec[] keySizes;
    protected KeySizeSpec[] blockSizes;
    protected int ivSize;
    protected int blockSize;
    protected int keySize;
    protected int mode;
    protected int padding;
    protected byte[] key;
    protected byte[] iv;

    public abstract void generateKey() throws CipherException;

    public abstract void generateIv() throws CipherException;

    public abstract CipherTransform createEncryptor(byte[] key, byte[] iv) throws CipherException;

    public abstract CipherTransform createDecryptor(byte[] key, byte[] iv) throws CipherException;

    /**
     * Keeps the caller's array itself, so later changes to that array show through getKey.
     */
    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return this.key;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return this.iv;
    }
}
