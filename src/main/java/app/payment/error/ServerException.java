package app.payment.error;

/**
 * The user has to accept the latest terms and conditions.
 */
public class ServerException extends Exception {
    /**
     * The message is whatever the caller passes.
     */
    public ServerException(String message) {
        super(message);
    }
}
