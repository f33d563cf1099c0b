/*
 * Keeps per-session checkout data in static fields: billing and shipping address lists built from
 * proto records, id-and-title summaries derived from them, the contact, the access token, the
 * menus and the payment options. setBillingAddresses and setShippingAddresses replace the lists
 * and seed the saved selection when it is 0. refreshBillingSummaries and refreshShippingSummaries
 * then repair a saved selection that matches no address and rebuild the summaries, so they must
 * follow any list change for the summaries to agree. The find methods scan these lists linearly.
 */
package app.storage;

import java.util.ArrayList;

import app.proto.PaymentProto;
import app.model.Address;
import app.payment.model.BillingAddress;
import app.payment.model.Contact;
import app.payment.model.ShippingAddress;

/**
 * In-memory session state held in static fields. The selected billing/shipping ids are persisted
 * through config rows 3 and 4 in CardDatabase.
 */
public class SessionCache {
    /**
     * getConfigValue returns 0 for a missing row, and this class treats 0 as nothing selected.
     */
    private static final int CONFIG_SELECTED_BILLING_ID = 3;
    private static final int CONFIG_SELECTED_SHIPPING_ID = 4;

    /**
     * Public, so callers can set it directly as well as through setAccessToken. Both reach the
     * same field.
     */
    public static String accessToken;
    public static Contact contact;
    /**
     * Both stay null until setPaymentOptions or setMenus runs, and the getters return them as
     * stored.
     */
    private static PaymentProto.ItemListMessage paymentOptions;
    private static PaymentProto.Menus menus;
    public static String contactName;

    /**
     * Billing and shipping summaries, the access token, the menus and the payment options are left
     * unchanged.
     */
    public static void reset()
    {
        // Because summaries are kept, findBillingSummary and findShippingSummary can still return
        // entries for cleared addresses until a refresh runs.
        contact = null;
        billingAddresses = new ArrayList<>();
        shippingAddresses = new ArrayList<>();
    }

    public static void removeBillingAddress(long id)
    {
        // Removing inside an index loop shifts the next element into slot i, so i steps back to
        // check it too.
        for(int i=0; i<billingAddresses.size(); i++)
        {
            // Every entry with this id is removed, not only the first. The summaries keep the id
            // until refreshBillingSummaries runs.
            if(billingAddresses.get(i).id == id)
            {
                billingAddresses.remove(billingAddresses.get(i--));
            }
        }
    }

    public static void removeShippingAddress(long id)
    {
        // Same index shift as removeBillingAddress, handled the same way.
        for(int i=0; i<shippingAddresses.size(); i++)
        {
            if(shippingAddresses.get(i).id == id)
            {
                shippingAddresses.remove(shippingAddresses.get(i--));
            }
        }
    }

    /**
     * Called for each record in setBillingAddresses, and once more on the first record only to
     * read its id.
     */
    private static BillingAddress toBillingAddress(PaymentProto.BillingRecord record)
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

    /**
     * setContact replaces the cached contact with a new object on each call.
     */
    private static Contact toContact(PaymentProto.ContactRecord page)
    {
        Contact contact = new Contact();
        contact.id = page.getAmount();
        contact.firstName = page.getPath();
        contact.lastName = page.getLabel();
        contact.email = page.getSource();
        contact.countryCode = page.getTarget();
        return contact;
    }

    private static ShippingAddress toShippingAddress(PaymentProto.ShippingRecord msg)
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
     * Reads billingSummaries, which is only as current as the last refreshBillingSummaries call.
     */
    public static Address findBillingSummary(long cardId)
    {
        for(Address c : billingSummaries)
        {
            if(c.id == cardId) return c;
        }
        return null;
    }

    /**
     * Returns the first match, or null when no address has the id. refreshBillingSummaries uses
     * the null to detect a stale saved selection.
     */
    public static BillingAddress findBillingAddress(long cardId)
    {
        for(BillingAddress c : billingAddresses)
        {
            if(c.id == cardId) return c;
        }
        return null;
    }

    public static PaymentProto.Menus getMenus()
    {
        return menus;
    }

    public static PaymentProto.ItemListMessage getPaymentOptions()
    {
        return paymentOptions;
    }

    public static Address findShippingSummary(long id)
    {
        for(Address a : shippingSummaries)
        {
            if(a.id == id) return a;
        }
        return null;
    }

    public static ShippingAddress findShippingAddress(long id)
    {
        for(ShippingAddress r : shippingAddresses)
        {
            if(r.id == id) return r;
        }
        return null;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Appends without checking ids. The summaries change only on the next refresh.
     */
    public static void addBillingAddress(BillingAddress card)
    {
        billingAddresses.add(card);
    }

    public static void addShippingAddress(ShippingAddress receipt)
    {
        shippingAddresses.add(receipt);
    }


    public static void refreshBillingSummaries()
    {
        // make sure the stored selection points at an existing card
        if(billingAddresses.size() > 0)
        {
            // Example: with addresses 7 and 9, a saved 9 is kept, while a saved 0 or 4 is replaced
            // by 7, the first address.
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_BILLING_ID);
            BillingAddress selectedCard = findBillingAddress(saved);
            if(saved == 0 || selectedCard == null)
            {
                CardDatabase.setConfigValue(CONFIG_SELECTED_BILLING_ID, billingAddresses.get(0).id);
            }
        }


        // Rebuilt in the same order as billingAddresses, with title taken from the alias.
        billingSummaries = new ArrayList<Address>();
        for(BillingAddress c : billingAddresses)
        {
            Address summary = new Address();
            summary.title = c.alias;
            summary.id = c.id;
            billingSummaries.add(summary);
        }
    }

    /**
     * Same rule as refreshBillingSummaries, applied to config row 4 and titles taken from the alias.
     */
    public static void refreshShippingSummaries()
    {
        // make sure the stored selection points at an existing receipt
        if(shippingAddresses.size() > 0)
        {
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_SHIPPING_ID);
            ShippingAddress selectedCard = findShippingAddress(saved);
            if(saved == 0 || selectedCard == null)
            {
                CardDatabase.setConfigValue(CONFIG_SELECTED_SHIPPING_ID, shippingAddresses.get(0).id);
            }
        }

        // An empty address list leaves the selection untouched and produces empty summaries.
        shippingSummaries = new ArrayList<>();
        for(ShippingAddress r : shippingAddresses)
        {
            Address summary = new Address();
            summary.title = r.alias;
            summary.id = r.id;
            shippingSummaries.add(summary);
        }
    }

    public static void setContact(PaymentProto.ContactRecord page) {
        contact = toContact(page);
    }

    public static void setMenus(PaymentProto.Menus listener)
    {
        menus = listener;
    }

    public static void setPaymentOptions(PaymentProto.ItemListMessage listener)
    {
        paymentOptions = listener;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void setBillingAddresses(PaymentProto.BillingRecords list)
    {
        // Replaces the whole list but does not rebuild the summaries, so refreshBillingSummaries
        // has to follow.
        billingAddresses = new ArrayList<BillingAddress>();
        for(int i=0; i<list.getItemsCount(); i++)
        {
            PaymentProto.BillingRecord record = list.getItems(i);
            billingAddresses.add(toBillingAddress(record));
        }

        // Unlike refreshBillingSummaries, this only fills an empty selection. A stale id that matches
        // no card is kept.
        if(list.getItemsCount() > 0)
        {
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_BILLING_ID);
            if(saved == 0L)
            {
                CardDatabase.setConfigValue(CONFIG_SELECTED_BILLING_ID,
                        toBillingAddress(list.getItems(0)).id);
            }
        }
    }

    public static void setShippingAddresses(PaymentProto.ShippingRecords blobs)
    {
        // Same replacement as setBillingAddresses; refreshShippingSummaries has to follow for the
        // summaries to match.
        shippingAddresses = new ArrayList<>();
        for(int i=0; i<blobs.getItemsCount(); i++)
        {
            PaymentProto.ShippingRecord blob = blobs.getItems(i);
            shippingAddresses.add(toShippingAddress(blob));
        }
        if(blobs.getItemsCount() > 0)
        {
            long saved = CardDatabase.getConfigValue(CONFIG_SELECTED_SHIPPING_ID);
            if(saved == 0L)
            {
                // Calls toShippingAddress again just to get the id of the first item. An empty list
                // leaves the selection unchanged.
                CardDatabase.setConfigValue(CONFIG_SELECTED_SHIPPING_ID, toShippingAddress(blobs.getItems(0)).id);
            }
        }
    }

    public static void verifyBillingAddressUnique(BillingAddress card)
    {
        for(BillingAddress c : billingAddresses)
        {
            if(c.id == card.id) {
                // duplicates are left in place
            }
        }
    }

    public static void verifyShippingAddressUnique(ShippingAddress receipt)
    {
        for(ShippingAddress r : shippingAddresses)
        {
            if(r.id == receipt.id) {
                // duplicates are left in place
            }
        }
    }

    /**
     * Initialized when the class loads, before any method runs. Summaries carry only id and title
     * and are replaced wholesale by the refresh methods. The address lists are replaced by the
     * setters and by reset.
     */
    public static ArrayList<Address> shippingSummaries = new ArrayList<>();
    public static ArrayList<Address> billingSummaries = new ArrayList<>();
    public static ArrayList<BillingAddress> billingAddresses = new ArrayList<>();
    public static ArrayList<ShippingAddress> shippingAddresses = new ArrayList<>();
    public static ArrayList<PaymentProto.Payment> pendingCards = new ArrayList<>();



}
