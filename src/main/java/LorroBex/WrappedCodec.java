/*
 * Wraps an InnerCodec that is configured once at construction, and exposes its encode as
 * transform, turning a CryptoException into a RuntimeCryptoException. Messages the codec sends to
 * this sink go to the optional listener.
 */
package LorroBex;

public class WrappedCodec implements MessageSink
{
  private InnerCodec codec = null;
  private MessageListener listener = null;

  public WrappedCodec()
  {
    this(null);
  }

  public WrappedCodec(MessageListener listener)
  {
    this(listener, null);
  }

  public WrappedCodec(MessageListener listener, Object peer)
  {
    this.listener = listener;
    try
    {
      this.codec = new InnerCodec(this, peer == null ? this : peer);
      // initializing stays true while the mode, empty key material, logging and strictness are
      // set. A CryptoException during setup is caught and ignored, and the flag is cleared
      // afterwards.
      codec.initializing = true;
      codec.setLogging(false);
      codec.setMode(2);
      codec.setKey(new byte[0]);
      codec.setIv(new byte[0]);
      codec.setPassword("");
      codec.setSalt(new byte[0]);
      codec.setStrict(false);
    }
    catch (CryptoException e)
    {
    }
    codec.initializing = false;
  }

  public String transform(String input)
  {
    try
    {
      return codec.encode(input);
    }
    catch (CryptoException e)
    {
      throw new RuntimeCryptoException(e);
    }
  }

  @Override
  public void forwardMessage(int type, String text)
  {
    if (this.listener != null)
      this.listener.onMessage(type, text);
  }
}
