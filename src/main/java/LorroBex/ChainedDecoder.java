/*
 * Encodes and decodes a version integer, a content-info element and a trailing element as one unit
 * under tag 48. writeTo re-emits rawData unchanged when it is set; otherwise it encodes the three
 * parts afresh.
 */
package LorroBex;

class ChainedDecoder extends BaseCodec
{
  AsnInteger version = new AsnInteger();
  PfxContentInfo authSafe = new PfxContentInfo();
  FooterDecoder macData = new FooterDecoder();
  byte[] rawData = null;

  public ChainedDecoder()
  {
    tag = 48;
  }

  @Override
  public void writeTo(TagWriter writer) throws CryptoException
  {
    if (rawData != null)
    {
      writer.writeRaw(rawData);
    }
    else
    {
      TagWriter encoder = new TagWriter();
      version.writeTo(encoder);
      authSafe.writeTo(encoder);
      macData.writeTo(encoder);
      encoder.wrapWithTag(tag);
      writer.writeRaw(encoder.toByteArray());
    }
  }

  @Override
  protected int parseFrom(byte[] buffer, int pos)
  {
    pos = version.decode(buffer, pos);
    // If a part decodes incompletely, parsing ends at its position and the later parts stay
    // undecoded. parseRemaining runs only after all three parts complete.
    if (!version.complete)
      return pos;
    pos = authSafe.decode(buffer, pos);
    if (!authSafe.complete)
      return pos;
    pos = macData.decode(buffer, pos);
    if (!macData.complete)
      return pos;
    return parseRemaining(buffer, pos);
  }
}
