package app.payment.error;

/**
 * A request failed (transport failure or an HTTP error status); the caller may retry.
 */
public class SessionExpiredException extends Exception {
    /**
     * A fixed message with no cause attached.
     */
    public SessionExpiredException() {
        super("The request failed");
    }
}
