/*
 * execute picks its direction from the key. It first reads keyBytes as a PKCS#8 private key and
 * decrypts the Base64 input. If the bytes are not a private key spec, it reads them as an X.509
 * public key and encrypts the UTF-8 input to Base64. Both paths use the one Bouncy Castle provider
 * held in a static field and report progress to the listener once. Any failure becomes a
 * CryptoException with code 0.
 */
package LorroBex;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * ECIES (ECDH, KDF2 with SHA-256, XOR stream, HMAC-SHA-256): an X.509 public key encrypts text to Base64,
 * a PKCS#8 private key decrypts Base64 back to text.
 */
class EciesEngine {
    /**
     * Passed directly to each getInstance call, so the provider need not be registered with
     * Security.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    boolean initializing;
    private final CipherListener sink;
    private boolean useHex;
    private int encoding;
    private int keyType;
    private int hashAlgorithm;
    private boolean overwrite;
    private byte[] inputData;
    private byte[] outputData;
    private int encryptionAlgorithm;
    private String inputFile;
    private byte[] keyBytes;
    private byte[] iv;
    private String kdf;
    private int kdfHashAlgorithm;
    private String outputFile;
    private boolean strictValidation;
    private boolean usePadding;

    EciesEngine(CipherListener sink, Object owner) {
        this.sink = sink;
    }

    void setUseHex(boolean useHex) {
        this.useHex = useHex;
    }

    void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    void setInputData(byte[] inputData) {
        this.inputData = inputData;
    }

    void setOutputData(byte[] outputData) {
        this.outputData = outputData;
    }

    void setEncryptionAlgorithm(int encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    void setKeyBytes(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    void setIv(byte[] iv) {
        this.iv = iv;
    }

    void setKdf(String kdf) {
        this.kdf = kdf;
    }

    void setKdfHashAlgorithm(int kdfHashAlgorithm) {
        this.kdfHashAlgorithm = kdfHashAlgorithm;
    }

    void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    void setStrictValidation(boolean strictValidation) {
        this.strictValidation = strictValidation;
    }

    void setUsePadding(boolean usePadding) {
        this.usePadding = usePadding;
    }

    String execute(String input) {
        try {
            KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
            Cipher cipher = Cipher.getInstance("ECIESwithSHA256", PROVIDER);
            String result;
            try {
                // An InvalidKeySpecException here means the bytes are not PKCS#8 and switches to
                // encryption; any other failure skips that fallback and reaches the outer catch.
                Key key = factory.generatePrivate(new PKCS8EncodedKeySpec(this.keyBytes));
                cipher.init(Cipher.DECRYPT_MODE, key);
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet, so wrapped input decodes.
                result = new String(cipher.doFinal(Base64.getMimeDecoder().decode(input)), StandardCharsets.UTF_8);
            } catch (InvalidKeySpecException e) {
                cipher.init(Cipher.ENCRYPT_MODE, factory.generatePublic(new X509EncodedKeySpec(this.keyBytes)));
                // The basic encoder writes a single line with no breaks.
                result = Base64.getEncoder().encodeToString(cipher.doFinal(input.getBytes(StandardCharsets.UTF_8)));
            }
            // Reports the input's character count against a total of 100, once, after the work is
            // done.
            this.sink.onProgress(input.length(), 100);
            return result;
        } catch (Exception e) {
            // The code is given explicitly as 0, so a cause that is itself a CryptoException does
            // not pass its own code on.
            throw new CryptoException(e, 0, "ECIES failed: " + e.getMessage());
        }
    }
}
