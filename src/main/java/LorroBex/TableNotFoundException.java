/*
 * A load error for a missing table; it counts as recoverable until setRecoverable(false) is
 * called.
 */
package LorroBex;

public class TableNotFoundException extends LoadException {
    private boolean recoverable = true;

    public TableNotFoundException(ErrorInfo info, Throwable cause) {
        super(info, cause);
    }

    public void setRecoverable(boolean recoverable) {
        this.recoverable = recoverable;
    }
}
