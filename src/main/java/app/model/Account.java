package app.model;

import java.io.Serializable;

/**
 * An account the user can pay towards, offered when a lookup finds several.
 */
public class Account implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String number;
    /**
     * Display text. AccountAdapter shows no balance when it is null or empty.
     */
    private final String balance;

    public Account(String id, String name, String number, String balance) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.balance = balance;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getBalance() {
        return balance;
    }
}
