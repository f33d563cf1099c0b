package app.model;

/**
 * Summary of a saved billing or shipping address: its id and the title shown for it.
 */
public class Address {
    /**
     * Plain holder with no checks. Unset fields stay 0 or null.
     */
    public long id;
    public String title;
}
