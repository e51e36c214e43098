/*
 * A checked exception whose message comes from an ErrorInfo, which it keeps for getInfo.
 */
package LorroBex;

public class LoadException extends Exception {
    private final ErrorInfo info;

    public LoadException(ErrorInfo info, Throwable cause) {
        super(info.getMessage(), cause);
        this.info = info;
    }

    public ErrorInfo getInfo() {
        return info;
    }
}
