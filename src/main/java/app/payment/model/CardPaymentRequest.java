package app.payment.model;

import app.core.LocationHelper;

/**
 * A card payment as the pay screens fill it in: billing and shipping are address ids (0 = none).
 */
public class CardPaymentRequest {
    public long cardId;
    public String cvv;
    public LocationHelper.CellLocation location;
    public String code;
    public String extraReference;
    /**
     * The amounts are text, kept as entered. Parsing is up to the receiver.
     */
    public String amount;
    public long billing;
    public long shipping;
    public String tipAmount;
}
