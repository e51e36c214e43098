/*
 * Wraps an X509Certificate with a name, fingerprint and private-key text supplied by the caller,
 * while the issuer, serial number and public key are derived from the certificate itself.
 */
package LorroBex;

import java.security.cert.X509Certificate;

/** A certificate read from a PFX store, with the store's private key when it is paired with one. */
class PfxCertificate {
    final X509Certificate x509;
    private final String name;
    private final String fingerprint;
    private final String privateKey;

    PfxCertificate(X509Certificate x509, String name, String fingerprint, String privateKey) {
        this.x509 = x509;
        this.name = name;
        this.fingerprint = fingerprint;
        this.privateKey = privateKey;
    }

    String getName() {
        return this.name;
    }

    String getIssuer() {
        return this.x509.getIssuerX500Principal().getName();
    }

    String getSerialNumber() {
        // Lowercase hexadecimal without leading zeros, so serial 255 gives ff.
        return this.x509.getSerialNumber().toString(16);
    }

    String getFingerprint() {
        return this.fingerprint;
    }

    String getPrivateKey() {
        return this.privateKey;
    }

    String getPublicKey() {
        // Wraps the DER SubjectPublicKeyInfo in PUBLIC KEY PEM armor with 64-character lines, then
        // trims the final newline.
        return PasswordUtils.toText(PasswordUtils.toPem(this.x509.getPublicKey().getEncoded(), "PUBLIC KEY"));
    }
}
