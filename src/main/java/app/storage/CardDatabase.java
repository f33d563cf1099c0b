/*
 * Stores cards, receipts, card images, config values and a security blob in SQLite behind static
 * methods that share one ReentrantLock. Methods that touch the database take the lock, get a
 * database from the helper that open installs, run their statements, then close the database and
 * release the lock in finally. syncCards rebuilds the cards table from a PaymentList and restores
 * the default card saved in config row 1, and setDefaultCard keeps the isDefault flags and that
 * row in step. Receipts are soft-deleted through a deleted flag that the list and search queries
 * filter on.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.proto.PaymentProto;
import app.model.Card;
import app.model.Receipt;

public class CardDatabase {

    /**
     * Some queries spell cards, receipts and config out as literals instead of using these names,
     * so renaming a table has to change both.
     */
    private static final String TABLE_CARDS = "cards";
    private static final String TABLE_RECEIPTS = "receipts";
    private static final String TABLE_CONFIG = "config";
    private static final int CONFIG_DEFAULT_CARD_ID = 1;

    /**
     * Shared by every database method. Because it is reentrant, syncCards can hold it while
     * calling getConfigValue, clearTable, insertCard, getDefaultCard and setDefaultCard, which
     * take it again on the same thread.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Null until open runs, so a database method called before open throws NullPointerException.
     */
    private static SQLiteOpenHelper helper;

    /**
     * cardFromCursor reads by index, so position 0 is _id and positions 1 to 13 follow this order.
     * getCard and getDefaultCard use select *, so they depend on the table's own column order
     * matching this list.
     */
    private static final String[] CARD_COLUMNS = {"_id",
            "cardId", "cardHint", "drawLine", "needCvv", "cardType", "isDefault", "method", "imageId", "product", "authed3ds", "issuer", "allowCnp", "balance"};

    public static boolean hasImage(long imageId)
    {
        lock.lock();
        int i=0;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            Cursor queryCursor = db.rawQuery("select _id from card_images where imageId = " + imageId, null);
            // A missing row leaves i at 0 and yields false. A found row yields true only when its
            // _id is non-zero.
            if (queryCursor.moveToFirst()) {
                i = queryCursor.getInt(0);
            }
            queryCursor.close();
            db.close();
        } finally {
            lock.unlock();
        }
        return(i!=0);
    }

    /**
     * Deletes every receipt row, including rows that markReceiptDeleted only flagged.
     */
    public static void clearReceipts(){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("receipts", null, null);
            db.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Empties the table but keeps the table itself. syncCards calls it on cards while already
     * holding the lock.
     */
    public static void clearTable(String tableName){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete(tableName, null, null);
            db.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the current row by column index, not by name. Booleans that insertCard stored as 1 or
     * 0 come back through the > 0 test. method must hold an exact PayChannel constant name or
     * valueOf throws IllegalArgumentException, and insertCard writes it in that form.
     */
    private static Card cardFromCursor(Cursor cursor){
        Card card = new Card();
        card.cardId = cursor.getLong(1);
        card.cardHint = cursor.getString(2);
        card.drawLine = cursor.getString(3);
        card.needCvv = cursor.getLong(4)>0;
        card.cardType = cursor.getString(5);
        card.isDefault = cursor.getLong(6)>0;
        card.method = PaymentProto.Payment.PayChannel.valueOf(cursor.getString(7));
        card.imageId = cursor.getInt(8);
        card.product = cursor.getString(9);
        card.authed3ds = cursor.getLong(10)>0;
        card.issuer = cursor.getString(11);
        card.allowCnp = cursor.getLong(12)>0;
        card.balance = cursor.getString(13);
        return card;
    }

    /**
     * Reads by position from select * cursors, so it depends on the receipts column order. Index 2
     * fills rowId, a column that insertReceipt does not set.
     */
    private static Receipt receiptFromCursor(Cursor cursor){
        Receipt receipt = new Receipt();
        receipt.setReceiptId(cursor.getLong(1));
        receipt.rowId = cursor.getLong(2);
        receipt.body = cursor.getString(3);
        receipt.viewed = cursor.getLong(4)>0;
        receipt.preview1 = cursor.getString(5);
        receipt.preview2 = cursor.getString(6);
        receipt.status = cursor.getString(7);
        receipt.amount = cursor.getString(8);
        return receipt;
    }

    /**
     * The row stays in the table, so getReceipt still finds it, while getReceipts and
     * searchReceipts skip it. An id that matches no row changes nothing.
     */
    public static void markReceiptDeleted(long id){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues args = new ContentValues();
            args.put("deleted", 1);
            db.update("receipts", args, "receiptId=" + id, null);
            db.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * isDefault stays false here and is set later by syncCards. syncCards also calls this on the
     * first payment just to get its cardId.
     */
    private static Card toCardRecord(PaymentProto.Payment payment)
    {
        Card p = new Card();
        p.cardId = payment.getAmount();
        p.cardHint = payment.getCardNumber();
        p.drawLine = payment.getDescription();
        p.needCvv = payment.getVerified();
        p.cardType = payment.getHolderName();
        p.method = payment.getChannel();
        p.imageId = payment.getCreatedAt();
        p.product = payment.getNote();
        p.authed3ds = payment.getFlag();
        p.issuer = payment.getCurrency();
        p.allowCnp = payment.getRefundable();
        p.balance = payment.getReceipt();
        return p;
    }

    /**
     * A null list leaves the cards table untouched. An empty list clears the table and sets no
     * default.
     */
    public static void syncCards(PaymentProto.PaymentList cardList)
    {
        lock.lock();
        try {
            if(cardList != null) {
                // Read before clearTable because the old rows and their isDefault flags are gone
                // afterward. The config row is not affected by the clear.
                long defaultCard = getConfigValue(CONFIG_DEFAULT_CARD_ID);
                clearTable(TABLE_CARDS);
                for (int i = 0; i < cardList.getPaymentCount(); i++) {
                    Card c = toCardRecord(cardList.getPayment(i));
                    // Example: with saved default 42 and cards 17 and 42, only 42 is marked. A
                    // lone card is marked whatever the saved value is.
                    if(c.cardId == defaultCard)
                        c.isDefault = true;

                    //If there is only one card, set default also
                    if(cardList.getPaymentCount() == 1)
                        c.isDefault = true;

                    insertCard(c);
                }
                // Covers the case where the saved default matched none of the new cards. The first
                // card becomes default, and setDefaultCard also writes its id to config row 1.
                // Example: saved 0 with cards 17 and 42 makes 17 the default.
                if(getDefaultCard() == null && cardList.getPaymentCount() > 0)
                    setDefaultCard(toCardRecord(cardList.getPayment(0)).cardId);
            }
        } finally {
            lock.unlock();
        }
    }

    public static List<Card> getCards(){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            List<Card> list = new ArrayList<>();
            Cursor cursor = db.query(TABLE_CARDS, CARD_COLUMNS, null, null, null, null, null);
            cursor.moveToFirst();
            // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and an empty list is returned.
            while(!cursor.isAfterLast()) {
                Card c = cardFromCursor(cursor);
                list.add(c);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return list;
        } finally {
            lock.unlock();
        }
    }

    public static List<Receipt> getReceipts(){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            List<Receipt> list = new ArrayList<>();
            Cursor cursor = db.rawQuery("select * from receipts where deleted = 0 ORDER BY receiptId ASC", null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                list.add(receiptFromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return list;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when no row has this cardId.
     */
    public static Card getCard(long cardId){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            Card card = null;
            Cursor cursor = db.rawQuery("select * from cards where cardId = " + cardId, null);
            if(cursor.moveToFirst())
                card = cardFromCursor(cursor);
            cursor.close();
            db.close();
            return card;
        } finally {
            lock.unlock();
        }
    }

    public static byte[] getCardImage(long imageId){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            byte[] image = null;
            Cursor cursor = db.rawQuery("select image from card_images where imageId = " + imageId, null);
            if(cursor.moveToFirst())
                image = cursor.getBlob(0);
            cursor.close();
            db.close();
            return image;
        } finally {
            lock.unlock();
        }
    }

    /**
     * A missing row returns 0, which SessionCache reads as no saved selection. The value is read
     * back as an int.
     */
    public static int getConfigValue(int configId){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            int configValue = 0;
            Cursor cursor = db.rawQuery("select configValue from config where configId = " + configId, null);
            if(cursor.moveToFirst())
                configValue = cursor.getInt(0);
            cursor.close();
            db.close();
            return configValue;
        } finally {
            lock.unlock();
        }
    }

    public static Card getDefaultCard() {
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            Card card = null;
            Cursor cursor = db.rawQuery("select * from cards where isDefault = 1", null);
            if(cursor.moveToFirst())
                card = cardFromCursor(cursor);
            cursor.close();
            db.close();
            return card;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike getReceipts, this does not filter on deleted, so a soft-deleted receipt is still
     * returned.
     */
    public static Receipt getReceipt(long receiptId){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            Receipt receipt = null;
            Cursor cursor = db.rawQuery("select * from receipts where receiptId = " + receiptId, null);
            if(cursor.moveToFirst())
                receipt = receiptFromCursor(cursor);
            cursor.close();
            db.close();
            return receipt;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when there is no row with securityId 1. SecurityDataStore.load falls back to
     * this method when its secure-storage key is unset.
     */
    public static byte[] getSecurityData() {
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String sql = "select securityData from security_table where securityId =1";
            byte[] securityData = null;
            Cursor cursor = db.rawQuery(sql, null);
            if(cursor.moveToFirst())
                securityData = cursor.getBlob(0);
            cursor.close();
            db.close();
            return securityData;
        } finally {
            lock.unlock();
        }
    }

    public static long getLastReceiptId() {
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            long id = 0;
            Cursor cursor = db.rawQuery("select SUM(receiptId) from receipts ORDER BY receiptId DESC LIMIT 20", null);
            if(cursor.moveToFirst())
                id = cursor.getLong(0);
            cursor.close();
            db.close();
            return id;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Must run before any database method. It only stores the helper and does not take the lock.
     */
    public static synchronized void open(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /**
     * Only syncCards calls this, so card rows come from a Payment list. Booleans go in as 1 or 0
     * and method as its enum string, the forms cardFromCursor reads back.
     */
    private static void insertCard(Card card) {
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues newCard = new ContentValues();
            newCard.put("cardId", card.cardId);
            newCard.put("cardHint", card.cardHint);
            newCard.put("drawLine", card.drawLine);
            newCard.put("needCvv", card.needCvv);
            newCard.put("cardType", card.cardType);
            newCard.put("isDefault", card.isDefault);
            newCard.put("method", card.method + "");
            newCard.put("imageId", card.imageId);
            newCard.put("product", card.product);
            newCard.put("authed3ds", card.authed3ds);
            newCard.put("issuer", card.issuer);
            newCard.put("allowCnp", card.allowCnp);
            newCard.put("balance", card.balance);

            db.insert(TABLE_CARDS, null, newCard);
            db.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The cardId argument is stored in the imageId column, the key that hasImage and getCardImage
     * query.
     */
    public static void insertCardImage(long cardId, byte[] image) {
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues newCard = new ContentValues();
            newCard.put("imageId", cardId);
            newCard.put("image", image);
            db.insert("card_images", null, newCard);
            db.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * New receipts start with deleted 0, so getReceipts shows them. receiptId is taken from the
     * receipt and not generated here.
     */
    public static void insertReceipt(Receipt receipt){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues newReceipt = new ContentValues();
            newReceipt.put("receiptId", receipt.receiptId);
            newReceipt.put("body", receipt.body);
            newReceipt.put("preview1", receipt.preview1);
            newReceipt.put("preview2", receipt.preview2);
            newReceipt.put("viewed", receipt.viewed);
            newReceipt.put("deleted", 0);
            newReceipt.put("status", receipt.status);
            newReceipt.put("amount", receipt.amount);
            db.insert(TABLE_RECEIPTS, null, newReceipt);
            db.close();
        } finally {
            lock.unlock();
        }
    }

    // LIKE "%FOO%"
    public static List<Receipt> searchReceipts(String query)
    {
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            List<Receipt> results = new ArrayList<>();
            // The query is bound as a parameter and wrapped in %, so it matches anywhere in
            // preview2. A % or _ inside the query still acts as a LIKE wildcard.
            Cursor cursor = db.query("receipts", null, "deleted = 0 AND preview2 LIKE ?", new String[] {"%"+query+"%"}, null, null, "receiptId ASC");
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Receipt r = receiptFromCursor(cursor);
                results.add(r);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return results;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Runs three updates in order: clear every isDefault, set the card matching cardId, then write
     * the id to config row 1. If no card matches, no card is left default, yet the config row
     * still changes. The config row is only updated here, so it must already exist.
     */
    public static void setDefaultCard(long cardId){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues updateCard = new ContentValues();
            updateCard.put("isDefault", 0);
            db.update(TABLE_CARDS, updateCard, null, null);

            updateCard = new ContentValues();
            updateCard.put("isDefault", 1);
            db.update(TABLE_CARDS, updateCard, "cardId=" + cardId, null);

            updateCard = new ContentValues();
            updateCard.put("configValue", (int) cardId);
            db.update(TABLE_CONFIG, updateCard, "configId="+CONFIG_DEFAULT_CARD_ID, null);

            db.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Updates an existing row only. With no row for id nothing is stored, and getConfigValue keeps
     * returning 0.
     */
    public static void setConfigValue(int id, long value){
        lock.lock();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues updateCard = new ContentValues();
            updateCard.put("configValue", value);
            db.update(TABLE_CONFIG, updateCard, "configId="+id, null);
            db.close();
        } finally {
            lock.unlock();
        }
    }
}
