package app.payment.error;

/**
 * The device id is of an old kind and must be upgraded.
 */
public class DeviceIdException extends Exception {
    /**
     * Carries only the message.
     */
    public DeviceIdException(String message) {
        super(message);
    }
}
