/*
 * Parses a PKCS#12 (PFX) store and serves its certificates and private keys by name, thumbprint or
 * local key id. load records the input and password, obtains the store bytes and hands them to
 * parseStore. parseStore walks the authenticated safe, decrypts encrypted sections with the
 * password and lets parseBags file certificate bags into certificates and key bags into keyBags.
 * Shrouded keys stay encrypted until a getter asks for them and extractPrivateKeyInfo decrypts
 * them. keyAlgorithmOid is shared state set as a side effect by normalizeKey, getKeyType and
 * getPrivateKey, and getPrivateKeyPem reads it right after normalizeKey sets it.
 */
package LorroBex;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

public class Pkcs12Store extends CertificateStore
{
  private String keyAlgorithmOid = "";
  /**
   * PfxKeyEntry items in file order; findEntry scans them by localKeyId, while its fallback and
   * getKeyType use element 0.
   */
  private Vector keyBags = new Vector();
  /**
   * When true, an alias matching no key id yields the first key instead of none, which also makes
   * containsKey true for any alias once a key exists.
   */
  public boolean fallbackToFirstKey = false;

  protected Pkcs12Store() {
  }

  protected Pkcs12Store(boolean fallbackToFirstKey) {
    this.fallbackToFirstKey = fallbackToFirstKey;
  }

  @Override
  public void load(int keystoreType, byte[] keystore, String password)
  {
    this.password = password;
    // The stored copy is the input as given, before any reading or decoding below.
    this.storeData = PasswordUtils.copy(keystore);
    this.storeType = keystoreType;

    // Type 2 passes the bytes through PasswordUtils.toStoreSource and loads the actual store with
    // CryptoUtil.readStoreData; a null or empty result returns with nothing parsed.
    if (keystoreType == 2) {
      byte[] keyStoreBin = CryptoUtil.readStoreData(PasswordUtils.toStoreSource(keystore));
      if ((keyStoreBin == null) || (keyStoreBin.length == 0)) {
        return;
      }
      keystore = keyStoreBin;
    }
    else {
      // For other types an empty array likewise returns with nothing parsed.
      if (keystore.length == 0) {
        return;
      }

    }

    // Input that PasswordUtils.isBinary rejects is converted with PasswordUtils.decode before
    // parsing.
    if (!PasswordUtils.isBinary(keystore)) {
      keystore = PasswordUtils.decode(1, keystore);
    }
    try
    {
      parseStore(keystore);
    }
    catch (CryptoException e) {
      // Code 9999 (PBES1 refused in FIPS mode) propagates unchanged; every other CryptoException
      // becomes the generic invalid-format-or-password error.
      if (e.getCode() == 9999)
        throw e;
      throw new CryptoException(e, "Cannot open certificate store: Invalid format or the specified password is not correct.");
    }
  }

  private void parseStore(byte[] keyStoreBin)
    throws CryptoException
  {
    ChainedDecoder pfx = new ChainedDecoder();
    pfx.decode(keyStoreBin);

    PfxAuthSafe authSafe = new PfxAuthSafe();

    // Only an authenticated safe carried as an OCTET STRING is read; other content leaves authSafe
    // with no items, so nothing is loaded.
    if ((pfx.authSafe.content.element instanceof AsnOctetString)) {
      AsnOctetString authSafeOctets = (AsnOctetString)pfx.authSafe.content.element;
      TagWriter is = new TagWriter(authSafeOctets.content);
      authSafe.readFrom(is);
    }

    for (int i = 0; i < authSafe.items.size(); i++)
    {
      PfxContentInfo contentInfo = (PfxContentInfo)authSafe.items.get(i);

      if (contentInfo.data != null) {
        parseBags(contentInfo.data);
      }
      else if (contentInfo.encryptedData != null)
      {
        // Encrypted sections are decrypted with the store password before their bags are parsed;
        // the parameter is reused to hold the ciphertext and then the plaintext.
        PfxEncryptedContent encContent = contentInfo.encryptedData;
        keyStoreBin = encContent.contentInfo.encryptedContent.getBytes();
        keyStoreBin = decryptWithParams(keyStoreBin, encContent.contentInfo.algorithm);

        parseBags(keyStoreBin);
      }
    }
  }

  private void parseBags(byte[] safeContentsBytes)
  {
    PfxSafeContents safeContents = new PfxSafeContents();
    safeContents.decode(safeContentsBytes);

    for (int i = 0; i < safeContents.getBagCount(); i++) {
      PfxSafeBag safeBag = (PfxSafeBag)safeContents.getElement(i);

      // Certificate bags are kept only when their type is the X.509 certificate OID; other
      // certificate types are skipped.
      if ((safeBag.bagValue.element instanceof PfxCertBag)) {
        PfxCertBag bag = (PfxCertBag)safeBag.bagValue.element;
        if (bag.certId.id.equals("1.2.840.113549.1.9.22.1"))
        {
          CertificateData cert = new CertificateData();
          cert.decode(((AsnOctetString)bag.certValue.element).content);

          PfxCertEntry certEntry = new PfxCertEntry();
          // localKeyId and friendlyName attributes; either is an empty string when absent.
          certEntry.localKeyId = getAttribute(safeBag.bagAttributes.items, "1.2.840.113549.1.9.21");
          certEntry.friendlyName = getAttribute(safeBag.bagAttributes.items, "1.2.840.113549.1.9.20");
          certEntry.certificate = cert;

          this.certificates.add(certEntry);
        }
      }
      else if ((safeBag.bagValue.element instanceof PfxShroudedKeyBag))
      {
        // Shrouded key bags are stored still encrypted and are decrypted on each later key
        // request.
        PfxKeyEntry keyEntry = new PfxKeyEntry();
        keyEntry.localKeyId = getAttribute(safeBag.bagAttributes.items, "1.2.840.113549.1.9.21");
        keyEntry.friendlyName = getAttribute(safeBag.bagAttributes.items, "1.2.840.113549.1.9.20");
        keyEntry.shroudedKey = ((PfxShroudedKeyBag)safeBag.bagValue.element);
        this.keyBags.add(keyEntry);
      }
      else if ((safeBag.bagValue.element instanceof PrivateKeyInfoData))
      {
        // Unencrypted key bags keep the parsed key info directly.
        PfxKeyEntry keyEntry = new PfxKeyEntry();
        keyEntry.localKeyId = getAttribute(safeBag.bagAttributes.items, "1.2.840.113549.1.9.21");
        keyEntry.friendlyName = getAttribute(safeBag.bagAttributes.items, "1.2.840.113549.1.9.20");
        keyEntry.keyInfo = ((PrivateKeyInfoData)safeBag.bagValue.element);
        this.keyBags.add(keyEntry);
      }
    }
  }

  /**
   * Returns the first attribute of the given type in a form this class understands, or an empty
   * string. A matching attribute with an unexpected tag does not stop the scan.
   */
  private String getAttribute(Vector attributes, String attributeOid)
  {
    for (int j = 0; j < attributes.size(); j++) {
      PfxAttribute attribute = (PfxAttribute)attributes.get(j);
      if (attribute.type.id.equals(attributeOid))
      {
        BaseCodec encodedValue = attribute.values.getElement(0);
        byte[] valueBytes = encodedValue.content;

        // The local key id OCTET STRING (tag 4) becomes hex text, the form findEntry compares
        // against.
        if ((attributeOid.equals("1.2.840.113549.1.9.21")) && (encodedValue.tag == 4))
          return PasswordUtils.toHex(valueBytes, 0, valueBytes.length);
        // The friendly name BMPString (tag 30) is UTF-16BE; trailing NUL characters are dropped,
        // so bytes 00 41 00 42 00 00 give AB.
        if ((attributeOid.equals("1.2.840.113549.1.9.20")) && (encodedValue.tag == 30))
        {
          String s = PasswordUtils.decodeString(valueBytes, "UTF-16BE");
          while ((s.length() > 0) && (s.charAt(s.length() - 1) == 0))
          {
            s = s.substring(0, s.length() - 1);
          }
          return s;
        }
      }
    }
    return "";
  }

  @Override
  public String getCertificatePem(String aliasArgument, byte[] thumbprint)
  {
    // Every entry is checked and the last match wins: * selects the final certificate, otherwise a
    // normalized name containing the normalized alias matches, and thumbprint equal byte-for-byte
    // to the certificate bytes also matches. No match returns an empty string.
    PfxCertEntry certEntry = null;
    for (int i = 0; i < this.certificates.size(); i++) {
      PfxCertEntry tmpCertEntry = (PfxCertEntry)this.certificates.get(i);
      if (aliasArgument.equals("*")) {
        certEntry = tmpCertEntry;
      } else {
        String alias = CryptoUtil.normalizeName(getCertificateName(tmpCertEntry.certificate));
        if (alias.indexOf(CryptoUtil.normalizeName(aliasArgument)) > -1) {
          certEntry = tmpCertEntry;
        }
      }

      if (PasswordUtils.bytesEqual(thumbprint, getCertificateBytes(tmpCertEntry.certificate))) {
        certEntry = tmpCertEntry;
      }
    }
    if (certEntry == null) return "";
    return toCertificatePem(certEntry.certificate);
  }

  private byte[] decryptWithParams(byte[] encrypted, AlgorithmParams encryptionAlgorithm)
  {
    byte[] decrypted = null;
    Exception ex = null;
    try {
      decrypted = decryptPbe(encrypted, encryptionAlgorithm);
    } catch (Exception e) {
      ex = e;
      // With a non-empty password a failure is final; only the two empty forms go on to the retry.
      if ((!this.password.equals("")) && (!this.password.equals("\000"))) {
        throw e;
      }
    }

    // an empty password may have been encoded either as "" or as a single NUL; retry with the other form
    if (((this.password.equals("")) || (this.password.equals("\000"))) && ((decrypted == null) || (!TagWriter.isValidEncoding(decrypted))))
    {
      String origPassword = this.password;
      try {
        if (this.password.equals("")) this.password = "\000"; else
          this.password = "";
        // The retried result replaces the first one only if it is a valid encoding; otherwise the
        // first result, possibly null, is returned.
        byte[] retried = decryptPbe(encrypted, encryptionAlgorithm);
        if (TagWriter.isValidEncoding(retried)) {
          decrypted = retried;
        }
      }
      catch (Exception e) {
        // If the retry throws, the first failure is reported when there was one, wrapped unless it
        // is already a CryptoException.
        if (ex == null) ex = e;
        if ((ex instanceof CryptoException))
          throw ((CryptoException)ex);
        throw new CryptoException(ex);
      }
      finally {
        // Restoring the field matters because later key decryptions read this.password.
        this.password = origPassword;
      }
    }
    return decrypted;
  }

  private byte[] decryptPbe(byte[] encData, AlgorithmParams algParams)
  {
    String oid = algParams.algorithmOid;

    // PBES2 accepts only the HMAC-SHA256 PRF and AES-256-CBC, AES-128-CBC or DES-EDE3-CBC,
    // throwing code 271 otherwise; the initial algorithm value is always overwritten or the method
    // throws.
    if (oid.equals("1.2.840.113549.1.5.13")) {
      Pbes2Params pbes2 = (Pbes2Params)algParams.parameters;

      byte[] salt = pbes2.keyDerivation.salt;

      int iterations = pbes2.keyDerivation.iterations;

      String hash = pbes2.keyDerivation.prf.algorithmOid;
      String algorithm = "AES-256-CBC";

      String algorithmOid = pbes2.encryptionScheme.algorithmOid;

      // The IV is the OCTET STRING held in the encryption scheme parameters.
      byte[] iv = new TagWriter(pbes2.encryptionScheme.parameterBytes).readOctetString();

      if (hash.equals("1.2.840.113549.2.9"))
        hash = "hmacsha256";
      else {
        throw new CryptoException(271, "Cannot open certificate store: " + "The specified hash algorithm is not " + "supported for PBES2, oid=" + hash);
      }

      if (algorithmOid.equals("2.16.840.1.101.3.4.1.42"))
        algorithm = "AES-256-CBC";
      else if (algorithmOid.equals("2.16.840.1.101.3.4.1.2"))
        algorithm = "AES-128-CBC";
      else if (algorithmOid.equals("1.2.840.113549.3.7")) {
        algorithm = "DES-EDE3-CBC";
      } else {
        throw new CryptoException(271, "Cannot open certificate store: " + "The specified encryption algorithm is not " + "supported for PBES2, oid=" + algorithmOid);
      }

      return CryptoUtil.decryptPbes2(encData, this.password, algorithm, salt, false, hash, iterations, iv);
    }

    // Code 9999 is reserved for this FIPS refusal and is rethrown unchanged by the catch below and
    // by load.
    if (CryptoConfig.fipsMode) {
      throw new CryptoException(9999, "PBES1 algorithm " + oid + " is not supported in FIPS mode.");
    }

    // Key length in bits for each PKCS#12 PBE OID: .1 RC4-128, .2 RC4-40, .3 three-key and .4
    // two-key triple DES, .5 RC2-128, .6 RC2-40; .3 derives 192/8 = 24 key bytes, and any other
    // OID keeps 0.
    int keyLen = 0;
    if (oid.equals("1.2.840.113549.1.12.1.1"))
      keyLen = 128;
    else if (oid.equals("1.2.840.113549.1.12.1.2"))
      keyLen = 40;
    else if (oid.equals("1.2.840.113549.1.12.1.3"))
      keyLen = 192;
    else if (oid.equals("1.2.840.113549.1.12.1.4"))
      keyLen = 128;
    else if (oid.equals("1.2.840.113549.1.12.1.5"))
      keyLen = 128;
    else if (oid.equals("1.2.840.113549.1.12.1.6")) {
      keyLen = 40;
    }
    Pbes1Params pa = (Pbes1Params)algParams.parameters;

    Pkcs12KeyDeriver keyGen = new Pkcs12KeyDeriver();
    keyGen.setSalt(pa.salt);
    // PBES1 key and IV come from the PKCS#12 derivation with SHA-1 over the salt, password and
    // iteration count, with 8 bytes requested for the IV.
    keyGen.setHashAlgorithm("SHA1");
    keyGen.setPassword(this.password);

    byte[] plain_data = null;
    try {
      byte[] raw = keyGen.deriveKey(pa.iterations, keyLen / 8);
      byte[] rawIV = keyGen.deriveIv(pa.iterations, 8);

      SymmetricCipher crypto = new SymmetricCipher();
      String algorithm = "";

      if ((oid.equals("1.2.840.113549.1.12.1.1")) || (oid.equals("1.2.840.113549.1.12.1.2"))) {
        algorithm = "rc4";
      }
      else if ((oid.equals("1.2.840.113549.1.12.1.3")) || (oid.equals("1.2.840.113549.1.12.1.4"))) {
        algorithm = "tripledes";
      }
      else if ((oid.equals("1.2.840.113549.1.12.1.5")) || (oid.equals("1.2.840.113549.1.12.1.6"))) {
        algorithm = "rc2";
      }
      else {
        // Reached for an OID outside the six, returning CryptoConfig.emptyBytes without
        // decrypting.
        return CryptoConfig.emptyBytes;
      }

      crypto.init(algorithm, raw, rawIV, true, 1, 2);
      plain_data = crypto.process(encData, 0, encData.length, true);
    }
    catch (Exception e) {
      if ((e instanceof CryptoException))
      {
        if (((CryptoException)e).getCode() == 9999) {
          throw ((CryptoException)e);
        }
      }
      // Any other failure is reported as code 271 with the wrong-password message.
      throw new CryptoException(e, 271, "Cannot open certificate store: The specified password is not correct.");
    }
    return plain_data;
  }

  /**
   * Matches alias exactly against each key's hex localKeyId; with no match it returns the first
   * key when fallbackToFirstKey is set, else null.
   */
  private PfxKeyEntry findEntry(String alias)
  {
    for (int i = 0; i < this.keyBags.size(); i++) {
      PfxKeyEntry entry = (PfxKeyEntry)this.keyBags.get(i);
      if (entry.localKeyId.equals(alias)) {
        return entry;
      }
    }
    if ((this.fallbackToFirstKey) && (this.keyBags.size() > 0)) {
      return (PfxKeyEntry)this.keyBags.get(0);
    }
    return null;
  }

  @Override
  public String getPrivateKeyPem(String alias)
  {
    PfxKeyEntry entry = findEntry(alias);
    if (entry == null) {
      throw new CryptoException(289, "Unable to parse private key");
    }
    try {
      // A shrouded key is encoded back to bytes so normalizeKey can decrypt it; otherwise
      // normalizeKey re-encodes the plain key info.
      byte[] key = entry.shroudedKey == null ? null : entry.shroudedKey.encode();

      key = normalizeKey(key, entry.keyInfo);

      // Relies on keyAlgorithmOid just set by normalizeKey; other algorithms yield an empty
      // string, and any exception, including a failed decryption, becomes code 289.
      if ((this.keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) || (this.keyAlgorithmOid.equals("1.2.840.10040.4.1")) || (this.keyAlgorithmOid.equals("1.2.840.10045.2.1")) || (this.keyAlgorithmOid.equals("1.3.101.112")) || (this.keyAlgorithmOid.equals("1.3.101.113")))
      {
        return PasswordUtils.toText(PasswordUtils.toPem(key, "PRIVATE KEY"));
      }

      return ""; } catch (Exception e) {
    }
    throw new CryptoException(289, "Unable to parse private key");
  }

  /**
   * Produces a fresh PKCS#8 key info holding the original private key octets, decrypting the
   * shrouded key first when one is given. RSA keeps only the algorithm OID, DSA and EC keep the
   * full algorithm identifier with its parameters, and Ed25519/Ed448 use version 1 with a public
   * key. Other algorithms return null.
   */
  private byte[] normalizeKey(byte[] key, PrivateKeyInfoData keyInfo)
  {
    byte[] keyInfoPem = keyInfo == null ? null : keyInfo.encode();
    if (key != null) {
      keyInfoPem = extractPrivateKeyInfo(key);
    }

    PrivateKeyInfoData info = new PrivateKeyInfoData();
    info.decode(keyInfoPem);
    this.keyAlgorithmOid = info.algorithm.oid.id;

    if (this.keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
      byte[] privateKey = PasswordUtils.copy(info.privateKey.content);
      PrivateKeyInfoData newInfo = new PrivateKeyInfoData();

      newInfo.version.value = 0;
      newInfo.algorithm.oid.id = this.keyAlgorithmOid;
      newInfo.privateKey.content = privateKey;

      return PasswordUtils.copy(newInfo.encode());
    }if (this.keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
      byte[] privateKey = PasswordUtils.copy(info.privateKey.content);
      PrivateKeyInfoData newInfo = new PrivateKeyInfoData();

      newInfo.version.value = 0;
      newInfo.algorithm = info.algorithm;
      newInfo.privateKey.content = privateKey;

      return PasswordUtils.copy(newInfo.encode());
    }if (this.keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
      byte[] privateKey = PasswordUtils.copy(info.privateKey.content);
      PrivateKeyInfoData newInfo = new PrivateKeyInfoData();

      newInfo.version.value = 0;
      newInfo.algorithm = info.algorithm;
      newInfo.privateKey.content = privateKey;

      return PasswordUtils.copy(newInfo.encode());
    }if ((this.keyAlgorithmOid.equals("1.3.101.112")) || (this.keyAlgorithmOid.equals("1.3.101.113")))
    {
      byte[] privateKey = PasswordUtils.copy(info.privateKey.content);
      PrivateKeyInfoData newInfo = new PrivateKeyInfoData();

      newInfo.version.value = 1;
      newInfo.algorithm = info.algorithm;
      newInfo.privateKey.content = privateKey;

      // derive the missing public key from the private key
      if ((info.publicKey == null) || (info.publicKey.length == 0))
      {
        EdKeyGenerator key2 = new EdKeyGenerator();

        key2.setAlgorithm(info.algorithm.oid.id);
        // The private key octets themselves wrap an OCTET STRING, so one more level is read to
        // reach the raw key.
        key2.privateKey = new TagWriter(privateKey).readOctetString();
        key2.derivePublicKey();

        TagWriter out = new TagWriter();
        // Tag 129 is the implicit [1] publicKey field, letting the version 1 structure carry the
        // derived key.
        out.writeTagged(key2.publicKey, 129);
        info.publicKey = out.toByteArray();
      }

      newInfo.publicKey = info.publicKey;

      return PasswordUtils.copy(newInfo.encode());
    }

    return null;
  }

  private byte[] extractPrivateKeyInfo(byte[] key)
  {
    EncryptedKeyInfo encInfo = new EncryptedKeyInfo();
    encInfo.readFrom(new TagWriter(key));
    return decryptWithParams(encInfo.encryptedData, encInfo.algorithm);
  }

  @Override
  public boolean containsKey(String alias)
  {
    return findEntry(alias) != null;
  }

  @Override
  public String getFriendlyName(String alias)
  {
    PfxKeyEntry entry = findEntry(alias);

    if (entry == null) {
      return "";
    }
    return entry.friendlyName;
  }

  /**
   * Looks only at the first key entry, whatever its alias: 1 RSA, 2 DSA, 3 EC, 4 Ed25519/Ed448,
   * and -1 when there are no keys or another algorithm.
   */
  @Override
  public int getKeyType() {
    int kt = -1;
    if (this.keyBags.size() > 0)
    {
      PfxKeyEntry entry = (PfxKeyEntry)this.keyBags.get(0);
      // A shrouded key is decrypted again on every call.
      byte[] key = entry.shroudedKey == null ? entry.keyInfo.encode() : extractPrivateKeyInfo(entry.shroudedKey.encode());
      PrivateKeyInfoData pki = new PrivateKeyInfoData();
      pki.decode(key);
      this.keyAlgorithmOid = pki.algorithm.oid.id;
      if (this.keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
        kt = 1;
      else if (this.keyAlgorithmOid.equals("1.2.840.10040.4.1"))
        kt = 2;
      else if (this.keyAlgorithmOid.equals("1.2.840.10045.2.1"))
        kt = 3;
      else if ((this.keyAlgorithmOid.equals("1.3.101.112")) || (this.keyAlgorithmOid.equals("1.3.101.113")))
      {
        kt = 4;
      }
    }return kt;
  }

  /**
   * Builds a JCA PrivateKey for the entry findEntry picks: RSA from its CRT components, DSA from
   * domain parameters plus the private value, and EC, Ed25519/Ed448 and X25519/X448 through
   * CryptoUtil from the whole encoded key info. An unlisted algorithm returns null, and any
   * exception becomes code 289.
   */
  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    PfxKeyEntry entry = findEntry(alias);
    if (entry == null) {
      throw new CryptoException(289, "Unable to parse private key");
    }
    try {
      byte[] key = null;
      PrivateKeyInfoData pki = null;
      if (entry.shroudedKey != null) {
        key = entry.shroudedKey.encode();
        key = extractPrivateKeyInfo(key);
      }
      else if (entry.keyInfo != null) {
        pki = entry.keyInfo;
        key = pki.encode();
      }
      // Only the plain-key branch already has a parsed pki; decrypted bytes are parsed here.
      if (pki == null)
      {
        pki = new PrivateKeyInfoData();
        pki.decode(key);
      }

      this.keyAlgorithmOid = pki.algorithm.oid.id;
      PrivateKey result = null;
      if (this.keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
        RsaPrivateKeyData privateKey = new RsaPrivateKeyData();
        privateKey.decode(pki.privateKey.content);

        // Signum 1 reads the bytes as unsigned, so a leading 0x80 byte counts as 128 rather than
        // making the value negative.
        BigInteger modulus = new BigInteger(1, privateKey.modulus.content);

        BigInteger publicExponent = new BigInteger(1, privateKey.publicExponent.content);

        BigInteger privateExponent = new BigInteger(1, privateKey.privateExponent.content);

        BigInteger prime1 = new BigInteger(1, privateKey.prime1.content);

        BigInteger prime2 = new BigInteger(1, privateKey.prime2.content);

        BigInteger exponent1 = new BigInteger(1, privateKey.exponent1.content);

        BigInteger exponent2 = new BigInteger(1, privateKey.exponent2.content);

        BigInteger coefficient = new BigInteger(1, privateKey.coefficient.content);

        RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient);

        KeyFactory keyFactory = CryptoUtil.getKeyFactory("RSA");
        result = keyFactory.generatePrivate(rsaPrivateCrtKeySpec);
      }
      else if (this.keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
        DsaParams dsaParams = new DsaParams();
        dsaParams.decode(pki.algorithm.parameters.encode());

        DsaPrivateValue dsaPrivKey = new DsaPrivateValue();
        dsaPrivKey.decode(pki.privateKey.content);

        BigInteger value = new BigInteger(1, dsaPrivKey.content);

        BigInteger p = new BigInteger(1, dsaParams.p.content);

        BigInteger q = new BigInteger(1, dsaParams.q.content);

        BigInteger g = new BigInteger(1, dsaParams.g.content);

        DSAPrivateKeySpec keySpec = new DSAPrivateKeySpec(value, p, q, g);

        KeyFactory keyFactory = CryptoUtil.getKeyFactory("DSA");
        result = keyFactory.generatePrivate(keySpec);
      }
      else if (this.keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
        PrivateKeyData keyData = new PrivateKeyData();
        CryptoUtil.initPrivateKey(keyData, 3, key);

        result = CryptoUtil.createKeyPair(keyData, this.provider).toPrivateKey();
      }
      else if ((this.keyAlgorithmOid.equals("1.3.101.112")) || (this.keyAlgorithmOid.equals("1.3.101.113")))
      {
        PrivateKeyData keyData = new PrivateKeyData();
        CryptoUtil.initPrivateKey(keyData, 4, key);

        result = CryptoUtil.createKeyPair(keyData, this.provider).toPrivateKey();
      }
      else if ((this.keyAlgorithmOid.equals("1.3.101.110")) || (this.keyAlgorithmOid.equals("1.3.101.111")))
      {
        // X25519 and X448 go through the same type 4 setup as the Ed curves, although getKeyType
        // reports -1 for them.
        PrivateKeyData keyData = new PrivateKeyData();
        CryptoUtil.initPrivateKey(keyData, 4, key);

        result = CryptoUtil.createKeyPair(keyData, this.provider).toPrivateKey();
      }

      return result; } catch (Exception e) {
    }
    throw new CryptoException(289, "Unable to parse private key");
  }

  @Override
  public void enumerateCertificates(PfxEngine engine)
    throws Exception
  {
    for (int i = 0; i < this.certificates.size(); i++)
    {
      PfxCertEntry certEntry = (PfxCertEntry)this.certificates.get(i);

      CertificateData cert = certEntry.certificate;

      String certData = PasswordUtils.toPem(getCertificateBytes(cert), "CERTIFICATE");

      String friendlyName = getCertificateName(cert);
      String thumbprint = getThumbprint(cert);
      String subjectString = getSubject(cert);
      // The key is looked up by the certificate's localKeyId, so with fallbackToFirstKey set every
      // certificate reports a private key once the store holds any key.
      boolean hasPrivateKey = containsKey(certEntry.localKeyId);
      engine.addCertificate(certData, friendlyName, thumbprint, subjectString, hasPrivateKey);
    }
  }

  @Override
  public PublicKey getPublicKey(String alias, byte[] thumbprint)
  {
    PfxCertEntry certEntry = null;
    // Same last-match-wins selection as getCertificatePem, after CryptoUtil.prepareCertificates
    // runs over the list; no match returns null.
    CryptoUtil.prepareCertificates(this.certificates);
    for (int i = 0; i < this.certificates.size(); i++) {
      PfxCertEntry tmpCertEntry = (PfxCertEntry)this.certificates.get(i);
      if (alias.equals("*")) {
        certEntry = tmpCertEntry;
      } else {
        String tmpAlias = CryptoUtil.normalizeName(getCertificateName(tmpCertEntry.certificate));
        if (tmpAlias.indexOf(CryptoUtil.normalizeName(alias)) > -1) {
          certEntry = tmpCertEntry;
        }
      }

      if (PasswordUtils.bytesEqual(thumbprint, getCertificateBytes(tmpCertEntry.certificate))) {
        certEntry = tmpCertEntry;
      }
    }
    if (certEntry == null) return null;
    return getCertificatePublicKey(certEntry.certificate);
  }
}
