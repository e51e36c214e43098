/*
 * An unchecked exception that carries a numeric error code. A constructor that wraps a cause
 * reuses the cause's code when the cause is itself a CryptoException, else it uses 0. It takes the
 * cause's message unless a message is given.
 */
package LorroBex;

public class CryptoException extends RuntimeException {
    private final int code;

    public CryptoException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CryptoException(Throwable cause) {
        this(cause, cause.getMessage());
    }

    public CryptoException(Throwable cause, String message) {
        // For example, a CipherException that wraps a CryptoException with code 271 also gets code
        // 271.
        this(cause, cause instanceof CryptoException ? ((CryptoException) cause).getCode() : 0, message);
    }

    public CryptoException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
