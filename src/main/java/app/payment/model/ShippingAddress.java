package app.payment.model;

/**
 * A shipping address of the user's profile.
 */
public class ShippingAddress {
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
    public String country;
    public String countrySubdivision;
    public String recipientName;
    public String recipientPhone;
}
