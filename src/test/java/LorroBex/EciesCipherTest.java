/*
 * Encrypts with EciesCipher under a freshly generated secp256r1 public key and decrypts with the
 * private key. The test checks the progress callback, the output length, and that Bouncy Castle's
 * ECIESwithSHA256 cipher decrypts the same bytes. Using the cipher with no key set must fail with
 * RuntimeCryptoException.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class EciesCipherTest {
    @Test
    void encryptsWithPublicKeyAndDecryptsWithPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        List<Long> progress = new ArrayList<>();
        // The listener keeps every processed count; the single call with 11 matches the byte
        // length of "hello ecies".
        EciesCipher encryptor = new EciesCipher(new CipherListener() {
            public void onMessage(int code, String message) {
            }

            public void onProgress(long processed, int total) {
                progress.add(processed);
            }
        });
        encryptor.setKey(pair.getPublic().getEncoded());
        String encrypted = encryptor.process("hello ecies");
        assertEquals(List.of(11L), progress);
        byte[] bytes = Base64.getDecoder().decode(encrypted);
        // The total of 108 bytes is 65, the size of an uncompressed secp256r1 point, plus the 11
        // message bytes and 32 more bytes.
        assertEquals(65 + 11 + 32, bytes.length);

        EciesCipher decryptor = new EciesCipher();
        decryptor.setKey(pair.getPrivate().getEncoded());
        assertEquals("hello ecies", decryptor.process(encrypted));
        // Decrypting with the library cipher shows that the Base64-decoded output is in a format
        // that provider reads.
        Cipher bc = Cipher.getInstance("ECIESwithSHA256", new BouncyCastleProvider());
        bc.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("hello ecies", new String(bc.doFinal(bytes), StandardCharsets.UTF_8));
    }

    @Test
    void badKeyThrows() {
        RuntimeCryptoException e = assertThrows(RuntimeCryptoException.class, () -> new EciesCipher().process("hello"));
        // The message is also passed as the assertion's failure text, so a wrong prefix shows the
        // whole message.
        assertTrue(e.getMessage().startsWith("ECIES failed: "), e.getMessage());
    }
}
