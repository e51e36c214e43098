/*
 * Helpers for opening certificate stores and private keys: they read store bytes from disk,
 * decrypt PBES2-protected data and build a private key from PKCS#8 bytes. Read and decrypt
 * failures become CryptoExceptions with codes 446 and 271; key creation passes checked exceptions
 * up to the caller. initPrivateKey fills a PrivateKeyData with a type and encoded bytes, and
 * createKeyPair then turns those into a key object.
 */
package LorroBex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtil {
    static byte[] readStoreData(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new CryptoException(e, 446, "Cannot read certificate store: " + path);
        }
    }

    static String normalizeName(String name) {
        // Trims the name, then lower-cases it with the default locale, so names compare regardless
        // of outer spaces and case.
        return name.trim().toLowerCase();
    }

    /** PBKDF2 with HMAC-SHA256, then AES-256-CBC, AES-128-CBC or DES-EDE3-CBC. */
    static byte[] decryptPbes2(byte[] data, String password, String algorithm, byte[] salt, boolean unused, String hash,
            int iterations, byte[] iv) {
        try {
            // Any name other than the two AES ones gets 24 bytes, the DESede key size;
            // AES-128-CBC, for example, gets 16 bytes, so PBKDF2 is asked for 128 bits.
            int keyLength = algorithm.equals("AES-256-CBC") ? 32 : algorithm.equals("AES-128-CBC") ? 16 : 24;
            // Only a 24-byte key selects DESede, so the key length chosen above fixes both the
            // cipher and the key size.
            String cipherName = keyLength == 24 ? "DESede" : "AES";
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, keyLength * 8)).getEncoded();
            Cipher cipher = Cipher.getInstance(cipherName + "/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, cipherName), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every failure, whether bad padding, a bad parameter or a missing algorithm, is
            // reported as a wrong password with code 271.
            throw new CryptoException(e, 271, "Cannot open certificate store: The specified password is not correct.");
        }
    }

    static KeyFactory getKeyFactory(String algorithm) throws Exception {
        return KeyFactory.getInstance(algorithm);
    }

    static void initPrivateKey(PrivateKeyData data, int keyType, byte[] pkcs8) {
        data.keyType = keyType;
        data.encoded = pkcs8;
    }

    /** Makes the key of the data's PKCS#8 bytes: EC for type 3; XDH or EdDSA for type 4. */
    static PrivateKeyData createKeyPair(PrivateKeyData data, Provider provider) throws Exception {
        String algorithm = "EC";
        if (data.keyType == 4) {
            PrivateKeyInfoData info = new PrivateKeyInfoData();
            info.decode(data.encoded);
            algorithm = info.algorithm.algorithmOid.matches("1\\.3\\.101\\.11[01]") ? "XDH" : "EdDSA";
        }
        // A null provider means the JCA default provider order picks the implementation.
        KeyFactory factory = provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
        // The key is stored back into the same data object, which is also returned.
        data.key = factory.generatePrivate(new PKCS8EncodedKeySpec(data.encoded));
        return data;
    }

    /** Moves the certificates paired with a key (those with a localKeyId) to the end. */
    static void prepareCertificates(Vector certificates) {
        Vector paired = new Vector();
        for (Object entry : certificates) {
            if (!((PfxCertEntry) entry).localKeyId.isEmpty()) {
                paired.add(entry);
            }
        }
        // removeAll followed by addAll keeps the order within each group: for example, [A, B*, C]
        // becomes [A, C, B*], where B* has a localKeyId.
        certificates.removeAll(paired);
        certificates.addAll(paired);
    }
}
