/*
 * Opens a PKCS#12 store from input bytes, using the key field decoded as UTF-8 text as the
 * password, and collects its certificates. load creates a fresh Pkcs12Store and hands this engine
 * to its enumerateCertificates; addCertificate turns a certificate's PEM into a PfxCertificate and
 * reports it to the listener. getSummary and decrypt work on that state and throw CryptoException
 * when nothing was collected. The constructor leaves key null, so setKey or reset must run before
 * load.
 */
package LorroBex;

import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.crypto.Cipher;

/** Loads a PFX store (the key bytes are its password) and reads its certificates and private key. */
class PfxEngine {
    boolean initializing;
    private final ProgressCallback listener;
    private final Vector<PfxCertificate> certificates = new Vector<>();
    private Pkcs12Store store;
    private boolean async;
    private byte[] key;
    private String password;
    private int iterationCount;
    private String format;
    private boolean strict;

    PfxEngine(ProgressCallback listener, Object owner) {
        this.listener = listener;
    }

    void setAsync(boolean async) {
        this.async = async;
    }

    void setKey(byte[] key) {
        this.key = key;
    }

    void setPassword(String password) {
        this.password = password;
    }

    void setIterationCount(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    void setFormat(String format) {
        this.format = format;
    }

    void setStrict(boolean strict) {
        this.strict = strict;
    }

    String getEncoding() {
        return "UTF-8";
    }

    void load(ByteArrayInput input) {
        // Clears earlier results first, so a failed load keeps no certificates from the previous
        // store.
        this.certificates.clear();
        this.store = new Pkcs12Store(true);
        try {
            // A CryptoException passes through unchanged and any other failure is wrapped, so
            // callers see a single exception type.
            this.store.load(3, input.data, PasswordUtils.decodeString(this.key, getEncoding()));
            this.store.enumerateCertificates(this);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    void addCertificate(String pem, String name, String thumbprint, String subject, boolean hasPrivateKey) throws Exception {
        CertificateData cert = new CertificateData();
        cert.decode(pem.getBytes(StandardCharsets.US_ASCII));
        // A certificate without a private key gets an empty string, which getSummary reports as no
        // key.
        this.certificates.add(new PfxCertificate(cert.x509, name, thumbprint, hasPrivateKey ? this.store.getPrivateKeyPem("") : ""));
        this.listener.onBlockWritten(cert.x509.getEncoded(), subject, name, thumbprint, hasPrivateKey);
    }

    /**
     * Returns the first certificate collected; the other methods call it to fail early when the
     * list is empty.
     */
    PfxCertificate getCertificate() {
        if (this.certificates.isEmpty()) {
            throw new CryptoException(0, "No certificate loaded.");
        }
        return this.certificates.get(0);
    }

    /** A "subject | fingerprint | key" line per certificate, then the key type of the store. */
    String getSummary() {
        // Called for its check only: with no certificate it throws before anything is built.
        getCertificate();
        StringBuilder summary = new StringBuilder();
        for (PfxCertificate cert : this.certificates) {
            summary.append(cert.x509.getSubjectX500Principal().getName()).append(" | ").append(cert.getFingerprint())
                    .append(cert.getPrivateKey().isEmpty() ? " | no key\n" : " | key\n");
        }
        // No newline follows the key type, so the summary ends with it.
        return summary + "keyType=" + this.store.getKeyType();
    }

    /** Decrypts Base64 RSA (PKCS#1 v1.5) data with the store's private key, as UTF-8 text. */
    String decrypt(String content) {
        getCertificate();
        try {
            // Uses RSA with PKCS#1 v1.5 padding; the MIME Base64 decoder skips line breaks in the
            // content.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, this.store.getPrivateKey(""));
            byte[] plain = cipher.doFinal(PasswordUtils.decode(1, content.getBytes(StandardCharsets.US_ASCII)));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 0, "Cannot decrypt: " + e.getMessage());
        }
    }

    /** Forgets the loaded store and restores the default settings. */
    void reset() {
        this.certificates.clear();
        this.store = null;
        this.async = false;
        // The default key is the UTF-8 bytes of MY, which load decodes back to the password text
        // MY.
        this.key = "MY".getBytes(StandardCharsets.UTF_8);
        this.password = "";
        this.iterationCount = 0;
        this.format = "PFX";
        this.strict = true;
    }
}
