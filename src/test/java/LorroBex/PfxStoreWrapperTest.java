/*
 * Checks PfxStoreWrapper against one PKCS#12 store made by keytool, comparing what the wrapper
 * reports with the same store opened through java.security.KeyStore. One test reads the
 * certificate fields, keys and summary, records the progress callback and decrypts RSA data. The
 * others cover Base64 input followed by reset, and a wrong password.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import javax.crypto.Cipher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PfxStoreWrapperTest {
    @TempDir
    static Path dir;
    /**
     * Raw bytes of the store, fed to setInput.
     */
    static byte[] pfx;
    /**
     * The same store loaded by the JDK, used as the source of expected values.
     */
    static KeyStore expected;

    @BeforeAll
    static void makeStore() throws Exception {
        // The helper uses password secret123, the same one set on each wrapper below.
        Path file = Pkcs12StoreTest.keytool(dir, "test", "-keyalg", "RSA");
        pfx = Files.readAllBytes(file);
        expected = Pkcs12StoreTest.open(file);
    }

    @Test
    void readsCertificateAndKeyAndDecrypts() throws Exception {
        List<String> written = new ArrayList<>();
        // Only onBlockWritten is recorded; the other callbacks do nothing.
        PfxStoreWrapper wrapper = new PfxStoreWrapper(new ProgressCallback() {
            public void onBlockRead(byte[] buffer, String streamRead, String streamWritten, String hash, int total, int current) {
            }

            public void onBlockWritten(byte[] buffer, String streamRead, String streamWritten, String hash, boolean done) {
                written.add(streamWritten + " " + hash + " " + done);
            }

            public void onEvent(int type, String streamRead, String streamWritten) {
            }
        });
        wrapper.setPassword("secret123");
        wrapper.setInput(pfx);

        X509Certificate cert = (X509Certificate) expected.getCertificate("test");
        // The fingerprint is the lower-case hex SHA-1 of the certificate's DER encoding.
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        assertEquals("Test User", wrapper.getName());
        // keytool makes a self-signed certificate, so the issuer equals the subject, written
        // without spaces after the commas.
        assertEquals("CN=Test User,O=Lorro,C=US", wrapper.getIssuer());
        // The serial number is lower-case hex, as BigInteger.toString(16) produces.
        assertEquals(cert.getSerialNumber().toString(16), wrapper.getSerialNumber());
        assertEquals(fingerprint, wrapper.getFingerprint());
        // getPrivateKey returns PEM text, and der strips the armor so it can be compared with the
        // JDK's encoding.
        assertArrayEquals(expected.getKey("test", "secret123".toCharArray()).getEncoded(), Pkcs12StoreTest.der(wrapper.getPrivateKey()));
        assertArrayEquals(cert.getPublicKey().getEncoded(), Pkcs12StoreTest.der(wrapper.getPublicKey()));
        // The summary joins issuer, fingerprint and a key marker with " | ", with keyType=1 for
        // RSA on a second line.
        assertEquals("CN=Test User,O=Lorro,C=US | " + fingerprint + " | key\nkeyType=1", wrapper.getSummary());
        // Loading fires one onBlockWritten carrying the name, the fingerprint and done set to
        // true.
        assertEquals(List.of("Test User " + fingerprint + " true"), written);

        // Encrypting with the certificate's public key lets translate show that it decrypts Base64
        // ciphertext with the store's private key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        byte[] secret = rsa.doFinal("hello pfx".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello pfx", wrapper.translate(Base64.getEncoder().encodeToString(secret)));
    }

    @Test
    void readsBase64AndForgetsTheStoreOnReset() {
        PfxStoreWrapper wrapper = new PfxStoreWrapper();
        wrapper.setPassword("secret123");
        // The MIME encoder inserts line breaks, so setInput also accepts Base64 text split over
        // lines.
        wrapper.setInput(Base64.getMimeEncoder().encode(pfx));
        assertEquals("Test User", wrapper.getName());
        wrapper.reset();
        // After reset the store is gone, and getters throw CryptoException.
        assertEquals("No certificate loaded.", assertThrows(CryptoException.class, wrapper::getName).getMessage());
    }

    @Test
    void wrongPasswordCannotOpenTheStore() {
        PfxStoreWrapper wrapper = new PfxStoreWrapper();
        wrapper.setPassword("wrong");
        // A wrong password fails already in setInput, as an unchecked RuntimeCryptoException.
        RuntimeCryptoException e = assertThrows(RuntimeCryptoException.class, () -> wrapper.setInput(pfx));
        assertEquals("Cannot open certificate store: Invalid format or the specified password is not correct.", e.getMessage());
    }
}
