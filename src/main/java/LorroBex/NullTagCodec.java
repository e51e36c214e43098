/*
 * Handles a NULL element tagged 0x05: parsing rejects any nonzero length and consumes no bytes,
 * and writing emits only the tag.
 */
package LorroBex;

class NullTagCodec extends BaseCodec {
  // Codec for NULL values.
  public NullTagCodec() {
    tag = 0x05;
  }
  
  @Override
  protected int parseFrom(byte[] buff, int pos) {
    if (length != 0) {
      throw new CryptoException(446, "Error decoding: malformed NULL.");
    }
    return pos;
  }
  
  @Override
  public void writeTo(TagWriter encoder) throws CryptoException {
    
    encoder.writeTag(tag);
  }
}
