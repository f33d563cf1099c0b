package app.payment.model;

/**
 * The user's contact details (one per user).
 */
public class Contact {
    /**
     * Plain holder with no checks on any field.
     */
    public long id;
    public String firstName;
    public String lastName;
    public String email;
    public String countryCode;
    public String phoneNumber;
}
