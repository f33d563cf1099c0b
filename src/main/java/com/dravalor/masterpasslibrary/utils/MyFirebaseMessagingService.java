/*
 * Turns incoming push messages into system notifications. onMessageReceived takes the notification
 * body and title plus three data fields and hands them to showNotification. showNotification can
 * drop a RECEIPT message when a skip flag is stored, and it saves the payload fields in encrypted
 * storage. On Android O and later it picks a channel from the action. It then posts a notification
 * that opens SplashActivity on tap and ClearNotifyActivity on dismiss. Exceptions are printed and
 * dropped, so a bad message posts no notification.
 */
package com.dravalor.masterpasslibrary.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.ClearNotifyActivity;
import com.dravalor.masterpasslibrary.SplashActivity;

import java.util.Date;

import app.core.AppHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private void showNotification(final String sMessage, final String title, String payloadAction, String payloadData, String notificationMessage) {
        String skipReceiptNotify = AppHelper.getSecureValue(this, "skipReceiptNotify");

        // The id is seconds since the epoch, reduced modulo Integer.MAX_VALUE to fit an int. For
        // example, 5,000,000,000 s gives 705,032,706. A second message within the same second gets
        // the same id and replaces the first.
        final int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

        String messageBody = sMessage;
        String defaultChannel = "MP_CH_GEN_ID";
        NotificationChannel myMasterPassChannel;
        final NotificationCompat.Builder mBuilder;
        if (payloadAction != null) {
            // A RECEIPT message is dropped when the stored skipReceiptNotify value is anything
            // other than an empty string. The flag is removed when it is used, so one flag
            // suppresses one receipt.
            if (payloadAction.equalsIgnoreCase("RECEIPT") && !"".equalsIgnoreCase(skipReceiptNotify)){
                AppHelper.removeStoredValue(this, "skipReceiptNotify", true);
                return;
            }

            // For messages with an action, the shown text is the data field notificationMessage,
            // not the notification body.
            messageBody = notificationMessage;
            // Each message with an action writes the same fixed keys, and the id saved here
            // matches the one passed to notify below.
            AppHelper.saveEncryptedString(this, "payloadAction", payloadAction);
            AppHelper.saveEncryptedString(this, "payloadData", payloadData);
            AppHelper.saveEncryptedString(this, "notificationMessage", notificationMessage);
            AppHelper.saveEncryptedString(this, "idNotification", String.valueOf(id));
            AppHelper.saveEncryptedString(this, "title", String.valueOf(title));
        }


        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O onward. Below that, the builder still receives
        // defaultChannel, which NotificationCompat ignores.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String chName = "My Notifications";
            if (payloadAction != null) {
                // Only RECEIPT and QR change the channel id, and only QR raises the importance.
                // URL and unlisted actions keep MP_CH_GEN_ID, and URL changes only the display
                // name.
                switch (payloadAction.toUpperCase()) {
                    case "RECEIPT":
                        defaultChannel = "MP_CH_REC_ID";
                        chName = "Receipt Notifications";
                        break;
                    case "QR":
                        chName = "Purchase Notifications";
                        importance = NotificationManager.IMPORTANCE_HIGH;
                        defaultChannel = "MP_CH_PUR_ID";
                        break;
                    case "URL":
                        chName = "General Notifications";
                        break;
                }
            }
            myMasterPassChannel = new NotificationChannel(defaultChannel, chName, importance);
            myMasterPassChannel.setDescription(this.getString(R.string.app_name) + " Channel");
            // Configure the notification channel.
            myMasterPassChannel.enableLights(true);
            myMasterPassChannel.setLightColor(ContextCompat.getColor(this, R.color.primaryDark));
            myMasterPassChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            myMasterPassChannel.enableVibration(true);
            // Creating a channel whose id already exists does not create a second one. Re-creating
            // the general id with the URL name updates that channel's name.
            mNotificationManager.createNotificationChannel(myMasterPassChannel);
        }

        mBuilder = new NotificationCompat.Builder(this, defaultChannel)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setTicker(getString(R.string.app_name))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setContentInfo(messageBody);


        Intent openIntent = new Intent(this, SplashActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both PendingIntents use request code 0. They are immutable from Android M onward and use
        // FLAG_UPDATE_CURRENT before that.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        Intent deleteIntent = new Intent(this, ClearNotifyActivity.class);
        mBuilder.setDeleteIntent(PendingIntent.getActivity(this, 0, deleteIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        mNotificationManager.notify(id, mBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            // Stays empty when the message has no notification part.
            String notificationBody = "";

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null)
                notificationBody = remoteMessage.getNotification().getBody();

            String payloadData = remoteMessage.getData().get("payloadData");
            String payloadAction = remoteMessage.getData().get("payloadAction");
            String notificationMessage = remoteMessage.getData().get("notificationMessage");
            showNotification(notificationBody, remoteMessage.getNotification().getTitle(), payloadAction, payloadData, notificationMessage);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onNewToken(String token) {
        // Only delegates to the superclass; the token is not stored here.
        super.onNewToken(token);
    }

}
