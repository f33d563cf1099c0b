package app.model;

/**
 * A phone contact picked from the device's address book.
 */
public class ContactEntry {
    /**
     * Immutable. Both values are kept exactly as given.
     */
    private final String name;
    private final String number;

    public ContactEntry(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
