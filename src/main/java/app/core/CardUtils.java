/*
 * Keeps the local card and receipt store and SessionCache in step with the profile from
 * HomeActivity.sessionData. syncAccount fetches the profile after the newest stored receipt id,
 * passes its payment list to syncRecords, rebuilds receipts, resets and refills the billing and
 * shipping lists, then starts token registration and caches menus and payment options.
 * refreshRecords repeats only the payment-list part. Token handling is asynchronous:
 * requestFcmToken's listener calls onTokenFetched, which subscribes to a topic and hands the token
 * to RegisterTokenTask.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;

import java.util.ArrayList;

import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;

import app.model.Receipt;

import app.model.Address;

import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

public class CardUtils {
    /**
     * Builds a Receipt from a server record, passing isCard through and a fixed 0 as the sixth
     * constructor argument; the other values are copied field by field.
     */
    public static Receipt toRecord(PaymentProto.Record record, boolean isCard) {
        return new Receipt(record.getId(),isCard,record.getTitle(), record.getDescription(),
                record.getTimestamp(), (long)0, record.getReference(),record.getStatus());
    }

    private static boolean isKnownStatus(long statusId){
        Receipt receipt = CardDatabase.getReceipt(statusId);
        return receipt != null;
    }
    private static Address toCardSummary(PaymentProto.AddressSummary record){
        Address summary = new Address();
        summary.id = record.getId();
        summary.title = record.getLabel();
        return summary;
    }
   /**
    * Runs on the Task listener once the FCM token request finishes; on failure it logs and
    * returns, so neither the topic subscription nor the server registration happens.
    */
   private static void onTokenFetched(final Context context, Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("FIREBASE", "Fetching FCM registration token failed", task.getException());
            return;
        }
       String topic = "ANDROID." + context.getString(R.string.wallet_id);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);

       String token = task.getResult();
       String msg = "new Input url";
       // Registration with the server runs on RegisterTokenTask's background thread; that task
       // does not read the message argument.
       new RegisterTokenTask(token).execute(msg);
    }
    public static void saveRecord(Receipt receipt) {
        CardDatabase.insertReceipt(receipt);
    }
    /**
     * The database sync gets the response as given, while the pending-card step and then the image
     * step run only for a non-null response.
     */
    public static void syncRecords(final PaymentProto.PaymentList cardResponse) {
        CardDatabase.syncCards(cardResponse);
        if(cardResponse != null) {
            updateActiveRecord(cardResponse);
        }
        if(cardResponse != null) {
            loadMissingCards(cardResponse);
        }
    }

    /**
     * Fetches an image for each payment with a timestamp and a non-zero createdAt, keyed by
     * createdAt, only when the database holds none under that key; any exception ends the loop,
     * leaving later entries for a later sync.
     */
    private static void loadMissingCards(PaymentProto.PaymentList cardResponse) {
        try{
            for (int i=0; i < cardResponse.getPaymentList().size(); i++) {
                PaymentProto.Payment record = cardResponse.getPaymentList().get(i);
                if(record.hasTimestamp()) {
                    if(record.getCreatedAt() != 0) {
                        if(!CardDatabase.hasImage(record.getCreatedAt())) {
                            PaymentProto.BytesMessage cardImage = HomeActivity.sessionData.getCardImage(record.getCreatedAt());
                            CardDatabase.insertCardImage(record.getCreatedAt(), cardImage.getData().toByteArray());
                        }
                    }
                }
            }
        }catch(Exception ex){}
    }

    private static void requestFcmToken(final Context context){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        onTokenFetched(context, task);
                    }
                });
    }
    /**
     * Clears SessionCache.pendingCards, then adds the first labelled payment that is not active;
     * the break leaves at most one entry, or none when every labelled payment is active.
     */
    private static void updateActiveRecord(PaymentProto.PaymentList cardResponse) {
        SessionCache.pendingCards.clear();
        for(int i=0; i< cardResponse.getPaymentList().size(); i++){
            PaymentProto.Payment record = cardResponse.getPayment(i);
            if(record.hasLabel()) {
                if (!record.getActive()) {
                    SessionCache.pendingCards.add(record);
                    break;
                }
            }
        }
    }
    /**
     * Exceptions from the profile, menu and payment-option calls propagate, and steps after a
     * throw do not run.
     */
    public static void syncAccount(Context context) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        long last_id = CardDatabase.getLastReceiptId();
        PaymentProto.Profile accountResponse = HomeActivity.sessionData.getProfileData(last_id);

        if(accountResponse.hasInfo()) {
            syncRecords(accountResponse.getInfo());
        }

        PaymentProto.ReceiptList batchListResponse = accountResponse.getDetails();
        // Stored receipts are replaced only when the response carries at least one item; an empty
        // list leaves the existing receipts untouched.
        if(batchListResponse.getItemList().size()>0) {
            CardDatabase.clearReceipts();
            for(PaymentProto.Record br: batchListResponse.getItemList()){
                Receipt receipt = toRecord(br, true);
                // A receipt is skipped when a stored receipt already exists under its id.
                if(!isKnownStatus(receipt.getReceiptId()))
                    CardDatabase.insertReceipt(receipt);
            }
        }

        PaymentProto.ProfileSummary optionsListResponse = accountResponse.getOptions();
        // The cache is reset before options are read, so with null options the billing and
        // shipping lists stay as reset leaves them.
        SessionCache.reset();
        if(optionsListResponse != null) {
            if(accountResponse.hasLayout()) {
                if (accountResponse.getLayout() != null) {
                    CardDatabase.setConfigValue(6, (long) 1);
                }
            }

            if(optionsListResponse.hasLabel()){SessionCache.contactName = optionsListResponse.getLabel();}

            PaymentProto.BillingSummaries cardListResponse= optionsListResponse.getHeader();
            ArrayList<Address> cards = new ArrayList<Address>();
            for(int j=0; j< cardListResponse.getItemList().size(); j++){
                cards.add(toCardSummary(cardListResponse.getItem(j)));
            }
            SessionCache.billingSummaries = cards;
            // Default the stored selection to the first option when none is set
            long selected_card = CardDatabase.getConfigValue(3);
            // Example: with key 3 reading 0 and billing ids [12, 40], 12 is stored; a non-zero
            // stored value is kept even when it is absent from the new list.
            if(selected_card == 0 && cards.size()>0){
                selected_card = cards.get(0).id;
                CardDatabase.setConfigValue(3,selected_card);
            }

            PaymentProto.ShippingSummaries  receiptListResponse= optionsListResponse.getBody();
            ArrayList<Address> receipt = new ArrayList<Address>();
            for(int k=0; k< receiptListResponse.getItemCount(); k++){
                receipt.add(toCardSummary(receiptListResponse.getItem(k)));
            }
            SessionCache.shippingSummaries = receipt;
            // Shipping follows the same rule with config key 4 and the first shipping summary's
            // id.
            long selected_receipt = CardDatabase.getConfigValue(4);
            if(selected_receipt == 0 && receipt.size()>0){
                selected_receipt = receipt.get(0).id;
                CardDatabase.setConfigValue(4,selected_receipt);
            }
        }
        // The token request returns at once; subscription and registration happen later on the
        // listener, possibly after syncAccount has returned.
        requestFcmToken(context);
        PaymentProto.Menus socket = HomeActivity.sessionData.getMenu();
        if(socket != null) {SessionCache.setMenus(socket);}

        PaymentProto.ItemListMessage socket2 = HomeActivity.sessionData.getPaymentOptions();
        if(socket2 != null){SessionCache.setPaymentOptions(socket2);}
    }
    /**
     * Repeats the first steps of syncAccount, updating cards from the payment list without
     * touching receipts, options, the token, menus or payment options.
     */
    public static void refreshRecords() throws ApiException, SessionExpiredException, NetworkException, ServerException {
        long last_id = CardDatabase.getLastReceiptId();
        PaymentProto.Profile accountResponse = HomeActivity.sessionData.getProfileData(last_id);

        if(accountResponse.hasInfo()) {
            syncRecords(accountResponse.getInfo());
        }
    }
}
