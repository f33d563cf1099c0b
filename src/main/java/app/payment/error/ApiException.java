package app.payment.error;

/**
 * The backend refused the app: outOfDate = the app must be updated, else the message is shown.
 */
public class ApiException extends Exception {
    private final boolean outOfDate;

    /**
     * outOfDate decides between asking for an update and showing the message.
     */
    public ApiException(String message, boolean outOfDate) {
        super(message);
        this.outOfDate = outOfDate;
    }

    public boolean isOutOfDate() {
        return outOfDate;
    }
}
