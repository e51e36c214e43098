/*
 * Describes a cipher with a 128-bit key and a 64-bit block, and passes its settings to the keyed
 * transform objects that encrypt and decrypt.
 */
package LorroBex;

public class CipherSpec extends BaseCipher
{
  private int ivLength = 0;
  private int tagLength = 0;

  public CipherSpec()
  {
    keySizes = new KeySizeSpec[] { new KeySizeSpec(128, 128, 0) };
    blockSizes = new KeySizeSpec[] { new KeySizeSpec(64, 64, 0) };
    ivLength = 64;
    ivSize = 64;
    blockSize = 64;
    keySize = 128;
    mode = 1;
    padding = 1;
  }

  @Override
  public void generateKey() throws CipherException
  {
    // keySize is in bits, so 128 / 8 gives a 16-byte random key.
    setKey(RandomBytes.generate(keySize / 8));
  }

  @Override
  public void generateIv() throws CipherException
  {
    // The IV gets ivSize / 8 = 8 random bytes. setIvLength changes only the ivLength passed to the
    // transforms, not this size.
    setIv(RandomBytes.generate(ivSize / 8));
  }

  public void setIvLength(int ivLength)
  {
    this.ivLength = ivLength;
  }

  public void setTagLength(int tagLength)
  {
    this.tagLength = tagLength;
  }

  @Override
  public CipherTransform createEncryptor(byte[] key, byte[] iv) throws CipherException
  {
    return new KeyedBlockCipher(key, iv, mode, padding, ivLength, tagLength, blockSize);
  }

  @Override
  public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CipherException
  {
    return new KeyedBlockDecipher(key, iv, mode, padding, ivLength, tagLength, blockSize);
  }
}
