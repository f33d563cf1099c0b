package app.payment.error;

/**
 * The device is not registered with the backend; to and smsBody come with the answer.
 */
public class NetworkException extends Exception {
    private final String to;
    private final String smsBody;

    /**
     * The message is fixed. to and smsBody are kept exactly as given.
     */
    public NetworkException(String to, String smsBody) {
        super("Device not registered");
        this.to = to;
        this.smsBody = smsBody;
    }

    public String getTo() {
        return to;
    }

    public String getSmsBody() {
        return smsBody;
    }
}
