package app.core;

/**
 * An error found on the device, before or after a backend call (e.g. a lookup that returned no
 * product).
 */
public class ClientException extends Exception {

    /**
     * Keeps only a message; no cause can be attached.
     */
    public ClientException(String message) {
        super(message);
    }
}
