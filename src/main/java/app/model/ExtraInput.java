package app.model;

import java.io.Serializable;

/**
 * An extra field a product asks for: its type (NUMBER, TEXT, EMAIL, MSISDN, DROPDOWN, DATE),
 * label, hint, preset value, the pattern a value must match and the message when it does not.
 */
public class ExtraInput implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized inputs readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String label;
    private final String type;
    private final String hint;
    private final String value;
    /**
     * A value that does not match pattern gets errorMessage. Both are kept exactly as the product
     * supplied them.
     */
    private final String pattern;
    private final String errorMessage;

    public ExtraInput(String label, String type, String hint, String value, String pattern, String errorMessage) {
        this.label = label;
        this.type = type;
        this.hint = hint;
        this.value = value;
        this.pattern = pattern;
        this.errorMessage = errorMessage;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getHint() {
        return hint;
    }

    public String getValue() {
        return value;
    }

    public String getPattern() {
        return pattern;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
