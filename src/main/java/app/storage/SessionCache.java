package app.storage;

import java.util.ArrayList;

import app.proto.PaymentProto;
import app.model.Address;
import app.payment.model.BillingAddress;
import app.payment.model.Contact;
import app.payment.model.ShippingAddress;

/**
 * In-memory session state held in static fields. The selected card and receipt ids are persisted
 * through config rows 3 and 4 in CardDatabase.
 */
public class SessionCache {
    private static final int CONFIG_SELECTED_CARD_ID = 3;
    private static final int CONFIG_SELECTED_RECEIPT_ID = 4;

    public static String accessToken;
    public static Contact activeTransaction;
    private static PaymentProto.ItemListMessage receiptListener;
    private static PaymentProto.Menus cardListener;
    public static String userId;

    /**
     * Card and receipt summaries, the access token and the listeners are left unchanged.
     */
    public static void reset()
    {
        activeTransaction = null;
        cards = new ArrayList<>();
        receipts = new ArrayList<>();
    }

    public static void removeCard(long id)
    {
        // Removing inside an index loop shifts the next element into slot i, so i steps back to
        // check it too.
        for(int i=0; i<cards.size(); i++)
        {
            if(cards.get(i).id == id)
            {
                cards.remove(cards.get(i--));
            }
        }
    }

    public static void removeReceipt(long id)
    {
        // Same index shift as removeCard, handled the same way.
        for(int i=0; i<receipts.size(); i++)
        {
            if(receipts.get(i).id == id)
            {
                receipts.remove(receipts.get(i--));
            }
        }
    }

    private static BillingAddress toCardModel(PaymentProto.BillingRecord record)
    {
        BillingAddress card = new BillingAddress();
        card.id = record.getLongField7();
        card.line1 = record.getStringField1();
        card.city = record.getStringField2();
        card.postalCode = record.getStringField3();
        card.countySub = record.getStringField4();
        card.countryCode = record.getStringField5();
        card.line3 = record.getStringField9();
        card.line2 = record.getStringField6();
        card.alias = record.getStringField8();
        return card;
    }

    private static Contact toTransaction(PaymentProto.ContactRecord page)
    {
        Contact contact = new Contact();
        contact.id = page.getAmount();
        contact.firstName = page.getPath();
        contact.lastName = page.getLabel();
        contact.email = page.getSource();
        contact.countryCode = page.getTarget();
        return contact;
    }

    private static ShippingAddress toReceiptModel(PaymentProto.ShippingRecord msg)
    {
        ShippingAddress addr = new ShippingAddress();
        addr.id = msg.getNumber();
        addr.recipientName = msg.getText1();
        addr.line1 = msg.getText2();
        addr.line2 = msg.getText3();
        addr.line3 = msg.getText4();
        addr.city = msg.getText5();
        addr.postalCode = msg.getText6();
        addr.country = msg.getText7();
        addr.countrySubdivision = msg.getText8();
        addr.recipientPhone = msg.getText9();
        addr.alias = msg.getText11();
        return addr;
    }

    /**
     * Reads cardSummaries, which is only as current as the last refreshCardSummaries call.
     */
    public static Address findCardSummary(long cardId)
    {
        for(Address c : cardSummaries)
        {
            if(c.id == cardId) return c;
        }
        return null;
    }

    public static BillingAddress findCard(long cardId)
    {
        for(BillingAddress c : cards)
        {
            if(c.id == cardId) return c;
        }
        return null;
    }

    public static PaymentProto.Menus getCardListener()
    {
        return cardListener;
    }

    public static PaymentProto.ItemListMessage getReceiptListener()
    {
        return receiptListener;
    }

    public static Address findReceiptSummary(long id)
    {
        for(Address a : receiptSummaries)
        {
            if(a.id == id) return a;
        }
        return null;
    }

    public static ShippingAddress findReceipt(long id)
    {
        for(ShippingAddress r : receipts)
        {
            if(r.id == id) return r;
        }
        return null;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void addCard(BillingAddress card)
    {
        cards.add(card);
    }

    public static void addReceipt(ShippingAddress receipt)
    {
        receipts.add(receipt);
    }


    public static void refreshCardSummaries()
    {
        // make sure the stored selection points at an existing card
        if(cards.size() > 0)
        {
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_CARD_ID);
            BillingAddress selectedCard = findCard(saved);
            if(saved == 0 || selectedCard == null)
            {
                // Falls back to the first card in list order.
                CardDatabase.setConfigValue(CONFIG_SELECTED_CARD_ID, cards.get(0).id);
            }
        }


        // Rebuilt in the same order as cards, with title taken from the alias.
        cardSummaries = new ArrayList<Address>();
        for(BillingAddress c : cards)
        {
            Address summary = new Address();
            summary.title = c.alias;
            summary.id = c.id;
            cardSummaries.add(summary);
        }
    }

    /**
     * Same rule as refreshCardSummaries, applied to config row 4 and titles taken from the alias.
     */
    public static void refreshReceiptSummaries()
    {
        // make sure the stored selection points at an existing receipt
        if(receipts.size() > 0)
        {
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_RECEIPT_ID);
            ShippingAddress selectedCard = findReceipt(saved);
            if(saved == 0 || selectedCard == null)
            {
                CardDatabase.setConfigValue(CONFIG_SELECTED_RECEIPT_ID, receipts.get(0).id);
            }
        }

        receiptSummaries = new ArrayList<>();
        for(ShippingAddress r : receipts)
        {
            Address summary = new Address();
            summary.title = r.alias;
            summary.id = r.id;
            receiptSummaries.add(summary);
        }
    }

    public static void setTransaction(PaymentProto.ContactRecord page) {
        activeTransaction = toTransaction(page);
    }

    public static void setCardListener(PaymentProto.Menus listener)
    {
        cardListener = listener;
    }

    public static void setReceiptListener(PaymentProto.ItemListMessage listener)
    {
        receiptListener = listener;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void setCards(PaymentProto.BillingRecords list)
    {
        cards = new ArrayList<BillingAddress>();
        for(int i=0; i<list.getItemsCount(); i++)
        {
            PaymentProto.BillingRecord record = list.getItems(i);
            cards.add(toCardModel(record));
        }

        // Unlike refreshCardSummaries, this only fills an empty selection. A stale id that matches
        // no card is kept.
        if(list.getItemsCount() > 0)
        {
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_CARD_ID);
            if(saved == 0L)
            {
                CardDatabase.setConfigValue(CONFIG_SELECTED_CARD_ID,
                        toCardModel(list.getItems(0)).id);
            }
        }
    }

    public static void setReceipts(PaymentProto.ShippingRecords blobs)
    {
        receipts = new ArrayList<>();
        for(int i=0; i<blobs.getItemsCount(); i++)
        {
            PaymentProto.ShippingRecord blob = blobs.getItems(i);
            receipts.add(toReceiptModel(blob));
        }
        if(blobs.getItemsCount() > 0)
        {
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_RECEIPT_ID);
            if(saved == 0L)
            {
                // Calls toReceiptModel again just to get the id of the first item. An empty list
                // leaves the selection unchanged.
                CardDatabase.setConfigValue(CONFIG_SELECTED_RECEIPT_ID, toReceiptModel(blobs.getItems(0)).id);
            }
        }
    }

    public static void verifyCardUnique(BillingAddress card)
    {
        for(BillingAddress c : cards)
        {
            if(c.id == card.id) {
                // duplicates are left in place
            }
        }
    }

    public static void verifyReceiptUnique(ShippingAddress receipt)
    {
        for(ShippingAddress r : receipts)
        {
            if(r.id == receipt.id) {
                // duplicates are left in place
            }
        }
    }

    public static ArrayList<Address> receiptSummaries = new ArrayList<>();
    public static ArrayList<Address> cardSummaries = new ArrayList<>();
    public static ArrayList<BillingAddress> cards = new ArrayList<>();
    public static ArrayList<ShippingAddress> receipts = new ArrayList<>();
    public static ArrayList<PaymentProto.Payment> pendingCards = new ArrayList<>();



}
