package LorroBex;

class ChainedDecoder extends BaseCodec
{
  AsnInteger header = new AsnInteger();
  PfxContentInfo body = new PfxContentInfo();
  FooterDecoder footer = new FooterDecoder();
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
      header.writeTo(encoder);
      body.writeTo(encoder);
      footer.writeTo(encoder);
      encoder.wrapWithTag(tag);
      writer.writeRaw(encoder.toByteArray());
    }
  }

  @Override
  protected int parseFrom(byte[] buffer, int recvPos)
  {
    recvPos = header.decode(buffer, recvPos);
    if (!header.complete)
      return recvPos;
    recvPos = body.decode(buffer, recvPos);
    if (!body.complete)
      return recvPos;
    recvPos = footer.decode(buffer, recvPos);
    if (!footer.complete)
      return recvPos;
    return parseRemaining(buffer, recvPos);
  }
}
