package app.payment.model;

/**
 * A billing address of the user's profile.
 */
public class BillingAddress {
    /**
     * Plain holder. Unset fields stay 0 or null.
     */
    public long id;
    public String alias;
    public String line1;
    public String line2;
    public String line3;
    public String city;
    public String postalCode;
    public String countryCode;
    public String countySub;
}
