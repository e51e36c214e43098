/*
 * Checks Pkcs12Store by loading PKCS#12 files made with the JDK's keytool or with the openssl
 * command. It compares keys and certificates with what java.security.KeyStore reads from the same
 * file. The static helpers run a command, make a keytool store, open it with the JDK and turn PEM
 * text into DER bytes, and PfxStoreWrapperTest reuses them. Tests cover four key algorithms,
 * legacy encryption with and without FIPS mode, empty passwords, bad input and the missing-key
 * case.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class Pkcs12StoreTest {
    /**
     * Shared by every test, so each store is named after its own alias to keep the files apart.
     */
    @TempDir
    static Path dir;

    /**
     * Output is merged into stdout and read to the end before waiting, so the process cannot stall
     * on a full pipe; returns the exit code.
     */
    static int run(Path dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        return process.waitFor();
    }

    /** A store made by the JDK's keytool, alias name, password "secret123". */
    static Path keytool(Path dir, String name, String... options) throws Exception {
        // keytool is taken from the running JDK's java.home, so PATH is not consulted.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(options));
        // Caller options come first, followed by the fixed -genkeypair arguments, subject and
        // store settings.
        command.addAll(List.of("-genkeypair", "-alias", name, "-dname", "CN=Test User, O=Lorro, C=US", "-storetype", "PKCS12",
                "-storepass", "secret123", "-keystore", name + ".p12"));
        // A non-zero exit fails the test at once.
        assertEquals(0, run(dir, command.toArray(new String[0])));
        return dir.resolve(name + ".p12");
    }

    static KeyStore open(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(file), "secret123".toCharArray());
        return store;
    }

    static byte[] der(String pem) {
        // The regex drops the BEGIN and END lines, and the MIME decoder skips the line breaks that
        // remain.
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
    }

    @ParameterizedTest
    @CsvSource({"RSA, 1, RSA", "DSA, 2, DSA", "EC, 3, EC", "Ed25519, 4, EdDSA"})
    void readsKeysAndCertificatesOfEachKeyType(String keyAlgorithm, int keyType, String algorithm) throws Exception {
        String alias = keyAlgorithm.toLowerCase();
        Path file = keytool(dir, alias, "-keyalg", keyAlgorithm);
        KeyStore expected = open(file);
        X509Certificate cert = (X509Certificate) expected.getCertificate(alias);
        Pkcs12Store store = new Pkcs12Store(true);
        // Mode 2 passes the file path as bytes, while mode 3 elsewhere passes the store contents.
        store.load(2, file.toString().getBytes(), "secret123");

        assertEquals(keyType, store.getKeyType());
        // With the constructor flag true, an empty name falls back to the store's key; the
        // nofallback case below shows the opposite.
        assertEquals(expected.getKey(alias, "secret123".toCharArray()), store.getPrivateKey(""));
        assertEquals(algorithm, store.getPrivateKey("").getAlgorithm());
        assertEquals(alias, store.getFriendlyName(""));
        // getPublicKey accepts "*", and getCertificatePem finds the certificate by its common name
        // in lower case.
        assertEquals(cert.getPublicKey(), store.getPublicKey("*", null));
        assertArrayEquals(cert.getEncoded(), der(store.getCertificatePem("test user", null)));
        byte[] privateKey = der(store.getPrivateKeyPem(""));
        // For Ed25519, the PEM is checked by its embedded public key instead: the last 32 bytes of
        // the certificate's encoded key must equal the public key field of the PrivateKeyInfo.
        if (keyType == 4) {
            byte[] publicKey = cert.getPublicKey().getEncoded();
            assertArrayEquals(Arrays.copyOfRange(publicKey, publicKey.length - 32, publicKey.length),
                    PrivateKeyInfo.getInstance(privateKey).getPublicKeyData().getOctets());
        } else {
            assertArrayEquals(expected.getKey(alias, "secret123".toCharArray()).getEncoded(), privateKey);
        }
    }

    @Test
    void readsLegacyStoresExceptInFipsMode() throws Exception {
        // The keystore.pkcs12.legacy property makes keytool write older PBES1 encryption, which
        // mode 3 still reads outside FIPS mode.
        byte[] pfx = Files.readAllBytes(keytool(dir, "legacy", "-J-Dkeystore.pkcs12.legacy", "-keyalg", "RSA"));
        Pkcs12Store store = new Pkcs12Store(true);
        store.load(3, pfx, "secret123");
        assertEquals("legacy", store.getFriendlyName(""));
        assertEquals("RSA", store.getPrivateKey("").getAlgorithm());

        // fipsMode is a static switch, restored in finally so later tests run outside FIPS mode.
        CryptoConfig.fipsMode = true;
        try {
            CryptoException e = assertThrows(CryptoException.class, () -> new Pkcs12Store(true).load(3, pfx, "secret123"));
            assertEquals(9999, e.getCode());
            // The error names the algorithm identifier found in the legacy store.
            assertEquals("PBES1 algorithm 1.2.840.113549.1.12.1.6 is not supported in FIPS mode.", e.getMessage());
        } finally {
            CryptoConfig.fipsMode = false;
        }
    }

    @Test
    void readsStoresWithAnEmptyPassword() throws Exception {
        // Runs only when openssl succeeds; it makes an unencrypted P-256 key and a one-day
        // self-signed certificate.
        assumeTrue(run(dir, "openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes",
                "-keyout", "key.pem", "-out", "cert.pem", "-subj", "/CN=Empty", "-days", "1") == 0);
        // Three exports with an empty password: default encryption, -legacy, and no encryption of
        // keys and certificates.
        for (List<String> options : List.of(List.<String>of(), List.of("-legacy"), List.of("-keypbe", "NONE", "-certpbe", "NONE"))) {
            List<String> command = new ArrayList<>(List.of("openssl", "pkcs12", "-export", "-inkey", "key.pem", "-in", "cert.pem",
                    "-passout", "pass:", "-out", "empty.p12"));
            command.addAll(options);
            assertEquals(0, run(dir, command.toArray(new String[0])));
            Pkcs12Store store = new Pkcs12Store(true);
            // An empty password string opens every variant.
            store.load(2, dir.resolve("empty.p12").toString().getBytes(), "");
            assertEquals(3, store.getKeyType(), options.toString());
            assertEquals("EC", store.getPrivateKey("").getAlgorithm());
            // The DER from openssl's key file must match the store's private key PEM byte for
            // byte.
            assertArrayEquals(der(Files.readString(dir.resolve("key.pem"))), der(store.getPrivateKeyPem("")));
        }
    }

    @Test
    void reportsBadInputAndMissingKeys() throws Exception {
        // Four Base64 characters are not a store, and the failure is code 446 with the same
        // message PfxStoreWrapper gives.
        CryptoException e = assertThrows(CryptoException.class, () -> new Pkcs12Store(true).load(3, "AAAA".getBytes(), "x"));
        assertEquals(446, e.getCode());
        assertEquals("Cannot open certificate store: Invalid format or the specified password is not correct.", e.getMessage());

        // Without the flag there is no fallback, so an empty name finds no key, and an unmatched
        // certificate name returns an empty string instead of throwing.
        Pkcs12Store store = new Pkcs12Store();
        store.load(2, keytool(dir, "nofallback", "-keyalg", "EC").toString().getBytes(), "secret123");
        assertFalse(store.containsKey(""));
        assertEquals("", store.getCertificatePem("nobody", null));
    }
}
