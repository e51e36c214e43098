/*
 * A CryptoException for cipher failures; its code and message come from the wrapped cause.
 */
package LorroBex;

public class CipherException extends CryptoException {
    public CipherException(Throwable cause) {
        super(cause);
    }
}
