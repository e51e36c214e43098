package LorroBex;

/** A known server error of a table (status and part of the server's message) and the message reported instead. */
public class ErrorDefinition {
    private final int status;
    private final String serverMessage;
    private final String message;

    /**
     * serverMessage is looked for inside the server's message. message may hold {0}, which is
     * filled with the table name.
     */
    public ErrorDefinition(int status, String serverMessage, String message) {
        this.status = status;
        this.serverMessage = serverMessage;
        this.message = message;
    }

    /**
     * With no server message, any error with this status matches.
     */
    public ErrorDefinition(int status, String message) {
        this(status, null, message);
    }

    public int getStatus() {
        return status;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public String getMessage() {
        return message;
    }
}
