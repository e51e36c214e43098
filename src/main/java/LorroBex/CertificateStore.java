/*
 * Abstract base for certificate and key stores. Subclasses load store bytes with a password and
 * answer lookups by alias or thumbprint. The protected helpers derive a decoded certificate's DER
 * bytes, subject, display name, SHA-1 thumbprint, PEM text and public key.
 */
package LorroBex;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Vector;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/** A store of certificates and private keys. */
public abstract class CertificateStore {
    protected String password = "";
    protected byte[] storeData;
    protected int storeType;
    protected Vector certificates = new Vector();
    protected Provider provider;

    public abstract void load(int keystoreType, byte[] keystore, String password);

    public abstract String getCertificatePem(String alias, byte[] thumbprint);

    public abstract String getPrivateKeyPem(String alias);

    public abstract boolean containsKey(String alias);

    public abstract String getFriendlyName(String alias);

    public abstract int getKeyType();

    public abstract PrivateKey getPrivateKey(String alias);

    public abstract void enumerateCertificates(PfxEngine engine) throws Exception;

    public abstract PublicKey getPublicKey(String alias, byte[] thumbprint);

    /**
     * Needs a decoded CertificateData. Encoding errors are rethrown as CryptoException.
     */
    protected byte[] getCertificateBytes(CertificateData cert) {
        try {
            return cert.x509.getEncoded();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Subject in the RFC 2253 form that X500Principal.getName returns by default.
     */
    protected String getSubject(CertificateData cert) {
        return cert.x509.getSubjectX500Principal().getName();
    }

    /** The subject's common name, else the whole subject. */
    protected String getCertificateName(CertificateData cert) {
        String subject = getSubject(cert);
        try {
            // LdapName lists RDNs from the rightmost one, so "CN=x,CN=y" returns y.
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
            // not a distinguished name: the subject stands for the name
        }
        // Reached when the subject has no CN or cannot be parsed as an LDAP name.
        return subject;
    }

    protected String getThumbprint(CertificateData cert) {
        try {
            // SHA-1 over the DER encoding, turned into hex by PasswordUtils.toHex.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(getCertificateBytes(cert));
            return PasswordUtils.toHex(hash, 0, hash.length);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    protected String toCertificatePem(CertificateData cert) {
        // PEM text labelled CERTIFICATE around the DER bytes.
        return PasswordUtils.toText(PasswordUtils.toPem(getCertificateBytes(cert), "CERTIFICATE"));
    }

    protected PublicKey getCertificatePublicKey(CertificateData cert) {
        return cert.x509.getPublicKey();
    }
}
