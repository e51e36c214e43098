/*
 * Holds an ASN.1 INTEGER (tag 2) in an int: decodeValue rejects content over four bytes with code
 * 446, and writeTo emits the value through TagWriter.
 */
package LorroBex;

class AsnInteger extends BaseCodec
{
  int value;

  public AsnInteger() {
    this.tag = 2;
  }

  @Override
  protected void decodeValue() {
    if (this.length > 4) {
      throw new CryptoException(446, "Error decoding.");
    }

    // sign-extend from the high bit of the first content byte
    this.value = ((this.content[0] & 0x80) != 0 ? -1 : 0);

    // Bytes are shifted in big-endian order, so FF 7F give -129.
    for (int i = 0; i < this.length; i++)
      this.value = (this.value << 8 | this.content[i] & 0xFF);
  }

  @Override
  public void writeTo(TagWriter out) throws CryptoException
  {
    out.writeInteger(this.value, this.tag);
  }
}
