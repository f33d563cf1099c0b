package app.model;

import java.io.Serializable;

/**
 * The card a relink starts from, handed over as the "cardinfo" extra.
 */
public class CardInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps the "cardinfo" extra readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public long cardId;
    public String cardAlias;
    public String cardType;
    public String cardRef;
    public String cardGroup;
    public int expiryPrefix;
    public int expiryMonth;
    public int expiryYear;
}
