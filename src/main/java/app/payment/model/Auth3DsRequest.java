package app.payment.model;

/**
 * The 3-D Secure result: the ACS's PaRes and the secure code id it belongs to.
 */
public class Auth3DsRequest {
    public String paRes;
    /**
     * Plain holder. paRes stays null until set.
     */
    public long secureCodeId;
}
