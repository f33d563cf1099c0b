package app.model;

/**
 * A country entry of the dialling-code list: name, dial code (digits only) and country code.
 */
public class Country {
    private final String name;
    /**
     * Digits only, with no leading plus. Callers add any prefix themselves.
     */
    private final String dialCode;
    private final String code;

    public Country(String name, String dialCode, String code) {
        this.name = name;
        this.dialCode = dialCode;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getCode() {
        return code;
    }
}
