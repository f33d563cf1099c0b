package app.payment.model;

import app.core.LocationHelper;

/**
 * A card to link (cardNumber ... cardToken) or to relink (fullNumber, cardId ... cardGroup);
 * expiry serves both.
 */
public class CardLinkData {
    /**
     * Usually only one group is filled. The other group's fields stay null or 0.
     */
    public String cardNumber;
    public String cardholderName;
    public String expiry;
    public String issuer;
    public String issuerCode;
    public String bank;
    public LocationHelper.CellLocation towerInfo;
    public String cardToken;

    public String fullNumber;
    public long cardId;
    public String cardAlias;
    public String cardType;
    public String cardRef;
    public String cardGroup;
}
