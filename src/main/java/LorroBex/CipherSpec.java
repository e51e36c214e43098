package LorroBex;

public class CipherSpec extends BaseCipher
{
  private int ivLength = 0;
  private int tagLength = 0;

  public CipherSpec()
  {
    keySizes = new KeySizeSpec[] { new KeySizeSpec(128, 128, 0) };
    ivSizes = new KeySizeSpec[] { new KeySizeSpec(64, 64, 0) };
    ivLength = 64;
    ivBits = 64;
    blockBits = 64;
    keyBits = 128;
    cipherMode = 1;
    paddingMode = 1;
  }

  @Override
  public void initKey() throws CipherException
  {
    setKey(RandomBytes.nextBytes(keyBits / 8));
  }

  @Override
  public void initIv() throws CipherException
  {
    setIv(RandomBytes.nextBytes(ivBits / 8));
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
    return new KeyedBlockCipher(key, iv, cipherMode, paddingMode, ivLength, tagLength, blockBits);
  }

  @Override
  public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CipherException
  {
    return new KeyedBlockDecipher(key, iv, cipherMode, paddingMode, ivLength, tagLength, blockBits);
  }
}
