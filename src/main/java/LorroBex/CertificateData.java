/*
 * Holds one X.509 certificate that decode parses from DER or PEM bytes through the JDK factory. A
 * parse failure becomes a CryptoException with code 446.
 */
package LorroBex;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class CertificateData {
    X509Certificate x509;

    void decode(byte[] bytes) {
        try {
            this.x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new CryptoException(e, 446, "Error decoding certificate.");
        }
    }
}
