package app.payment.model;

/**
 * The device's identity towards the backend. outdated: the id is of an old kind and must be
 * upgraded; key: the old kind's storage key.
 */
public class DeviceIdentity {
    public boolean outdated;
    public String key;
    public String deviceId;

    /**
     * A null id is read as "", never as null.
     */
    public String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }
}
