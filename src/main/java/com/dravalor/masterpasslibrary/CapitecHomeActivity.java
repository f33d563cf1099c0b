/*
 * Serves as the home screen: on creation it initializes the app if needed, adds the home fragment,
 * sends new users to an account-ready screen, then acts on a push payload kept in encrypted
 * storage. The stored action selects a message dialog, a confirm dialog that opens the query
 * screen or a browser, or a receipt screen; action and data are then cleared. Next, any queued
 * install-referrer code is started in the query screen. On a first run the install referrer is
 * fetched asynchronously, parsed into a code and return URL, stored, and launched the same way. A
 * result listener is called when a started activity returns result code 4.
 */
package com.dravalor.masterpasslibrary;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.dravalor.capitec.masterpass.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import app.core.AppHelper;
import app.home.HomeFragment;

public class CapitecHomeActivity extends AppCompatActivity implements InstallReferrerStateListener {
 
    /**
     * Built and connected only while the referrer has not yet been marked read; it stays null
     * otherwise.
     */
    private InstallReferrerClient referrerClient;

    private ResultListener resultListener;
    /**
     * Set in onCreate to the most recently created instance and never cleared here.
     */
    public static CapitecHomeActivity instance;

    /**
     * Runs only after the referrer service reports OK. It stores the code and return URL
     * encrypted, then launches them through launchQueuedReferral.
     */
    private void handleInstallReferrer() throws RemoteException {

        String link = this.referrerClient.getInstallReferrer().getInstallReferrer();
        Log.i("MP-APP","TEST");
        Log.i("MP-APP","===============================================================================");
        Log.i("MP-APP",String.valueOf(link));
        if(link !=null)
        {
            try {
                // A referrer encoded as a whole is decoded once; its values are decoded after splitting
                String decodedLink = link.contains("=") ? link : URLDecoder.decode( link, "UTF-8");
                Log.i("MP-APP",decodedLink);

                // For example, "code=AB12&returnUrl=a%2Fb" yields code "AB12" and returnUrl "a/b".
                Map<String, String> values = parseQuery(decodedLink);

                Log.i("MP-APP",values.toString());

                if(values.get("code")!=null)
                {
                    Log.i("MP-APP","InstallReceiver: code is: "+ values.get("code"));
                    AppHelper.saveEncryptedString(this, "installReferrerCode", values.get("code"));
                }

                if(values.get("returnUrl")!=null)
                {
                    Log.i("MP-APP","InstallReceiver: returnl Url is: "+ values.get("returnUrl"));
                    AppHelper.saveEncryptedString(this, "installReferrerUrl", values.get("returnUrl"));
                }

            } catch (Exception e) {
                // Any failure, including a malformed pair thrown from parseQuery, is only printed,
                // and no code or URL is stored.
                e.printStackTrace();
            }
        }
        // Set even when the link is null or parsing failed, so the referrer is never requested
        // again for this install.
        AppHelper.saveBoolean(this, "installReferrerRead", true);
        launchQueuedReferral();
    }

    /**
     * Splits on '&' and then on '='. Each pair must have both a key and a value, otherwise
     * nextToken throws NoSuchElementException. Text after a second '=' is dropped: "a=b=c" gives
     * key "a" with value "b". A repeated key keeps the last value.
     */
    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        StringTokenizer params = new StringTokenizer(query, "&");
        while (params.hasMoreTokens()) {
            StringTokenizer param = new StringTokenizer(params.nextToken(), "=");
            map.put(URLDecoder.decode(param.nextToken(), "UTF-8"), URLDecoder.decode(param.nextToken(), "UTF-8"));
        }
        return map;
    }


    /**
     * Consumes a code stored either by handleInstallReferrer or by an earlier run. This lets a
     * referral that arrived before the screen was ready start on a later creation.
     */
    private void launchQueuedReferral() {

        String code = AppHelper.getSecureValue(CapitecHomeActivity.this, "installReferrerCode");

        if (!code.isEmpty()) {
            // Removed before the launch so that recreating this activity does not start the same
            // referral twice.
            AppHelper.removeStoredValue(CapitecHomeActivity.this, "installReferrerCode", true);
            Intent launch = new Intent(CapitecHomeActivity.this, QueryActivity.class);
            launch.putExtra("code", code);
            launch.putExtra("method", "InstallReferrer");

            //Check if a return Url is stored
            String returnUrl = AppHelper.getSecureValue(CapitecHomeActivity.this, "installReferrerUrl");
            Log.i("MP-APP","returnlUrl is: "+returnUrl);
            // The return URL is read and removed only when a code exists; without a code it stays
            // stored.
            if (!returnUrl.isEmpty()) {
                launch.putExtra("callbackUrl",returnUrl);
                AppHelper.removeStoredValue(CapitecHomeActivity.this, "installReferrerUrl", true);
            }

            startActivity(launch);
        }
    }


    /**
     * Reads payload values that were stored elsewhere, acts on them once, and then starts the
     * referral flow. It runs at the end of every onCreate.
     */
    private void handlePushPayload(){
        final String payloadAction = AppHelper.getSecureValue(CapitecHomeActivity.this, "payloadAction");

        final String ids =  AppHelper.getSecureValue(CapitecHomeActivity.this, "idNotification");
        // Falls back to notification id 1 when none is stored; a non-numeric stored id makes
        // parseInt throw.
        int idNotification =1;

        if(!ids.isEmpty())
        {
            idNotification = Integer.parseInt(ids);
        }

        final String payloadData = AppHelper.getSecureValue(CapitecHomeActivity.this, "payloadData");
        final String notificationMessage = AppHelper.getSecureValue(CapitecHomeActivity.this, "notificationMessage");


        NotificationManager ntfManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whether or not a payload is present.
        ntfManager.cancel(idNotification);

        // An action is handled only when both action and data are non-empty.
        if(payloadAction!=null &&payloadData!=null && !payloadAction.isEmpty() && !payloadData.isEmpty()){

            if(payloadAction.equalsIgnoreCase("MESSAGE"))
            {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        // Skips the dialog when the activity is finishing, since showing a window
                        // for a finishing activity can fail.
                        if (!CapitecHomeActivity.this.isFinishing()) {

                            new AlertDialog.Builder(CapitecHomeActivity.this, R.style.AppCompatAlertDialogStyle).setMessage(payloadData).setTitle(CapitecHomeActivity.this.getString(R.string.app_name)).setPositiveButton(CapitecHomeActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                        }
                    }
                };
                CapitecHomeActivity.this.runOnUiThread(runnable);
            }
            else if(payloadAction.equalsIgnoreCase("QR"))
            {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        if (!CapitecHomeActivity.this.isFinishing()) {

                            final AlertDialog.Builder mAlert = new AlertDialog.Builder(CapitecHomeActivity.this, R.style.AppCompatAlertDialogStyle);
                            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The negative button uses the same listener and only
                                    // dismisses the dialog.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        Intent intent = new Intent(CapitecHomeActivity.this,QueryActivity.class);
                                        intent.putExtra("code",payloadData);
                                        intent.putExtra("method","PUSH");
                                        startActivity(intent);
                                    }
                                }
                            };

                            mAlert.setTitle(CapitecHomeActivity.this.getString(R.string.app_name))
                                    .setMessage(notificationMessage)
                                    .setPositiveButton("Proceed", dialogListener)
                                    .setNegativeButton(CapitecHomeActivity.this.getString(R.string.cancel), dialogListener)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                };

                CapitecHomeActivity.this.runOnUiThread(runnable);

            }
            else if(payloadAction.equalsIgnoreCase("URL"))
            {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        if (!CapitecHomeActivity.this.isFinishing()) {

                            final AlertDialog.Builder mAlert = new AlertDialog.Builder(CapitecHomeActivity.this,R.style.AppCompatAlertDialogStyle);
                            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // The data is URI-decoded before parsing, so "a%20b"
                                        // becomes "a b".
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(payloadData)));
                                        startActivity(browserIntent);
                                    }
                                }
                            };

                            mAlert.setTitle(CapitecHomeActivity.this.getString(R.string.app_name))
                                    .setMessage(notificationMessage)
                                    .setPositiveButton("Proceed", dialogListener)
                                    .setNegativeButton(CapitecHomeActivity.this.getString(R.string.cancel), dialogListener)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                };

                CapitecHomeActivity.this.runOnUiThread(runnable);
            }
            else if(payloadAction.equalsIgnoreCase("RECEIPT"))
            {
                Intent intent = new Intent(CapitecHomeActivity.this,ReceiptActivity.class);
                // The data must be a decimal number; otherwise parseLong throws
                // NumberFormatException, which is not caught here.
                intent.putExtra("receiptId", Long.parseLong(payloadData));
                startActivity(intent);
            }

            // Cleared for any action, including unknown ones. The notification message and id are
            // left stored.
            AppHelper.removeStoredValue(CapitecHomeActivity.this, "payloadAction", true);
            AppHelper.removeStoredValue(CapitecHomeActivity.this, "payloadData", true);
        }

        // Runs even if a payload action just started another activity, so both may open.
        launchQueuedReferral();

        // The install referrer stays the same for the whole install, so it is read once
        if (!AppHelper.getBoolean2(this, "installReferrerRead")) {
            this.referrerClient = InstallReferrerClient.newBuilder(this).build();
            // The outcome arrives asynchronously in onInstallReferrerSetupFinished.
            this.referrerClient.startConnection(this);
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Any non-OK response is ignored without setting the read flag, so the connection is tried
        // again on the next creation.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    handleInstallReferrer();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            default:

        }
    }

    /**
     * No reconnect is attempted; a later creation retries only while the read flag is unset.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reinitializes when the static gateway or session data is null, for example after the
        // process was recreated.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(CapitecHomeActivity.this);
        }

        setContentView(R.layout.activity_capitec_home);

        CapitecHomeActivity.instance = this;

        // On recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null) {

            // Create a new Fragment to be placed in the activity layout
            HomeFragment firstFragment = new HomeFragment();

            // Add the fragment to the 'fragmentContainer' container
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, firstFragment)
                    .commit();
        }

        // Payload handling below still runs after the account-ready screen is started.
        if(isNewUser(this) ){

            Intent newUserIntent = new Intent (CapitecHomeActivity.this, AccountReadyActivity.class);
            newUserIntent.putExtra("from", getString(R.string.home));
            startActivity (newUserIntent);
        }

        handlePushPayload();
    }


    public boolean isNewUser(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // A missing preference counts as a new user.
        return pref.getBoolean("isNewUser", true);
    }

    public ResultListener getResultListener() {
        return this.resultListener;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 4 notifies the listener; the request code is not checked.
        if (resultCode == 4 && getResultListener() !=null) {
            getResultListener().onResult();
        }
    }

    /**
     * Implemented by code that wants notice when a started activity returns result code 4.
     */
    public interface ResultListener {
        void onResult();
    }

}
