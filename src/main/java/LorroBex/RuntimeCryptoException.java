/*
 * Unchecked wrapper that keeps a CryptoException's message and keeps the exception itself as the
 * cause.
 */
package LorroBex;

public class RuntimeCryptoException extends RuntimeException {
    public RuntimeCryptoException(CryptoException e) {
        super(e.getMessage(), e);
    }
}
