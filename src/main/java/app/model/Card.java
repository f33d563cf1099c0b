package app.model;

import app.proto.PaymentProto;

/**
 * A stored card as CardDatabase fills it from a payment record.
 */
public class Card {
    /**
     * The fields follow the columns of the cards table in DatabaseHelper, by name and order.
     */
    public long cardId;
    public String cardHint;
    public String drawLine;
    public boolean needCvv;
    public String cardType;
    public boolean isDefault;
    public PaymentProto.Payment.PayChannel method;
    public long imageId;
    public String product;
    public boolean authed3ds;
    public String issuer;
    public boolean allowCnp;
    public String balance;
}
