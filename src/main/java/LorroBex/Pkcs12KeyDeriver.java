/*
 * Derives keys and IVs from a password and salt with the SHA-1 PKCS#12 generator. setSalt and
 * setPassword must come first, since each derive call re-initialises the generator with the stored
 * fields and the given iteration count.
 */
package LorroBex;

import java.nio.charset.StandardCharsets;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** The PKCS#12 key derivation (RFC 7292 appendix B) with SHA-1. */
class Pkcs12KeyDeriver {
    private final PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
    private byte[] salt;
    private byte[] password;
    private String hashAlgorithm;

    void setSalt(byte[] salt) {
        this.salt = salt;
    }

    void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /** UTF-16BE with a NUL terminator; "" gives no bytes, and a password already ending in NUL gets none added. */
    void setPassword(String password) {
        // Example: "ab" becomes "ab\0", which encodes to six bytes.
        if (!password.isEmpty() && !password.endsWith("\0")) {
            password += "\0";
        }
        this.password = password.getBytes(StandardCharsets.UTF_16BE);
    }

    byte[] deriveKey(int iterations, int length) {
        this.generator.init(this.password, this.salt, iterations);
        // The length is in bytes and the generator takes bits, so 16 bytes asks for 128.
        return ((KeyParameter) this.generator.generateDerivedParameters(length * 8)).getKey();
    }

    byte[] deriveIv(int iterations, int length) {
        this.generator.init(this.password, this.salt, iterations);
        // Only the IV is taken; the key part is requested at the minimum of 8 bits.
        return ((ParametersWithIV) this.generator.generateDerivedParameters(8, length * 8)).getIV();
    }
}
