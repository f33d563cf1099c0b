package app.model;

/**
 * A stored receipt: its HTML body, the title and date line shown in lists, status and amount.
 */
public class Receipt {
    public long receiptId;
    /**
     * rowId and receiptId are separate values. setReceiptId changes only receiptId.
     */
    public long rowId;
    public boolean isCard;
    public String body;
    public boolean viewed;
    public String preview1;
    public String preview2;
    public String status;
    public String amount;

    /**
     * Leaves every field unset, for code that assigns the fields directly.
     */
    public Receipt() {
    }

    /**
     * The argument order differs from the field order: preview1 comes before body, and preview2
     * after it. Swapped strings still compile.
     */
    public Receipt(long receiptId, boolean isCard, String preview1, String body, String preview2,
                   long rowId, String amount, String status) {
        this.receiptId = receiptId;
        this.isCard = isCard;
        this.preview1 = preview1;
        this.body = body;
        this.preview2 = preview2;
        this.rowId = rowId;
        this.amount = amount;
        this.status = status;
    }

    public long getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(long receiptId) {
        this.receiptId = receiptId;
    }

    public String getBody() {
        return body;
    }

    public String getPreview1() {
        return preview1;
    }

    public String getPreview2() {
        return preview2;
    }

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }
}
