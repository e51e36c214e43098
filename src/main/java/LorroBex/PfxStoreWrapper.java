package LorroBex;

/**
 * Handles a .PFX key store.
 *
 */
public class PfxStoreWrapper implements ProgressCallback {
  private PfxEngine engine = null;
  private ProgressCallback listener = null;

  /**
   * Constructs a new PfxStoreWrapper instance.
   */
  public PfxStoreWrapper() {
    this(null);
  }

  /**
   * Constructs a new PfxStoreWrapper instance.
   *
   * @param listener
   *          a listener to get notified about progress events.
   */
  public PfxStoreWrapper(ProgressCallback listener) {
    this(listener, null);
  }

  /**
   * Constructs a new PfxStoreWrapper instance.
   *
   * @param listener
   *          a listener to get notified about progress events.
   * @param streamOwner
   *          the owner object handed to the engine; this instance if null.
   */
  public PfxStoreWrapper(ProgressCallback listener, Object streamOwner) {
    this.listener = listener;
    try {
      // The engine reports progress to this wrapper, which forwards it to the listener. The owner
      // defaults to this instance.
      engine = new PfxEngine(this,
          (streamOwner == null)
          ? this
          : streamOwner);
      // The flag wraps the default setup. It is cleared even if a setter throws, because the
      // exception is swallowed.
      engine.initializing = true;
      engine.setAsync(false);
      engine.setKey("MY".getBytes());
      engine.setPassword("");
      engine.setIterationCount(0);
      engine.setFormat("PFX");
      engine.setStrict(true);
    } catch (CryptoException e) {
    }
    engine.initializing = false;
  }

  /**
   * Sets the progress listener for this PfxStoreWrapper.
   */
  public void setListener(ProgressCallback listener) {
    this.listener = listener;
  }

  /**
   * Loads the content of a PFX file.
   *
   * @param bytes
   *          a content of a PFX file.
   */
  public void setInput(byte[] bytes) {
    try {
      // The caller's array is cloned before loading; null is passed through.
      engine.load(new ByteArrayInput((bytes == null)
          ? null
          : bytes.clone()));
    } catch (CryptoException e) {
      // Checked CryptoException is rethrown unchecked, so the public methods declare no throws;
      // every wrapper below does the same.
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Returns the name of the PFX store.
   */
  public String getName() {
    return engine.getCertificate().getName();
  }

  /**
   * Returns the issuer of the PFX store.
   */
  public String getIssuer() {
    return engine.getCertificate().getIssuer();
  }

  /**
   * Returns the serial number of the PFX store.
   */
  public String getSerialNumber() {
    return engine.getCertificate().getSerialNumber();
  }

  /**
   * Returns the public key of the PFX store.
   */
  public String getPublicKey() {
    return engine.getCertificate().getPublicKey();
  }

  /**
   * Returns the private key of the PFX store.
   */
  public String getPrivateKey() {
    return engine.getCertificate().getPrivateKey();
  }

  /**
   * Returns the fingerprint of the PFX store.
   */
  public String getFingerprint() {
    return engine.getCertificate().getFingerprint();
  }

  /**
   * Sets the decryption key.
   *
   * @param key
   *          a key.
   */
  public void setKey(byte[] key) {
    try {
      // Cloned so later changes to the caller's array don't reach the engine. This and setPassword
      // both set the key, so the last call wins.
      engine.setKey((key == null)
          ? null
          : key.clone());
    } catch (CryptoException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the decryption key by calculating it from a password.
   *
   * @param password
   *          the password.
   */
  public void setPassword(String password) {
    try {
      // The password becomes key bytes in the engine's own encoding.
      engine.setKey(PasswordUtils.encode(password, engine.getEncoding()));
    } catch (CryptoException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the iteration count to be used by the key generator.
   *
   */
  public void setIterationCount(int iter) {
    try {
      engine.setIterationCount(iter);
    } catch (CryptoException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Returns the decrypted content.
   *
   * @return a string.
   */
  public String translate(String content) {
    try {
      return engine.decrypt(content);
    } catch (CryptoException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Returns a summary of the parsed PFX file.
   */
  public String getSummary() {
    try {
      return engine.getSummary();
    } catch (CryptoException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Resets all settings of this instance.
   */
  public void reset() {
    try {
      engine.reset();
    } catch (CryptoException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  // ============================================================================
  // ProgressCallback
  // ============================================================================

  @Override
  public void onBlockRead(byte[] buffer, String streamRead,
      String streamWritten, String hash, int total, int current) {
    // Callbacks are dropped while no listener is set. setListener may swap it at any time.
    if (listener != null)
      listener.onBlockRead(buffer,
          streamRead,
          streamWritten,
          hash,
          total,
          current);
  }

  @Override
  public void onBlockWritten(byte[] buffer, String streamRead,
      String streamWritten, String hash, boolean done) {
    if (listener != null)
      listener.onBlockWritten(buffer,
          streamRead,
          streamWritten,
          hash,
          done);
  }

  @Override
  public void onEvent(int type, String streamRead, String streamWritten) {
    if (listener != null)
      listener.onEvent(type, streamRead, streamWritten);
  }
}
