/*
 * Loads the user's profile on a worker thread behind a "Fetching Profile" loading dialog, caches
 * its parts and opens the profile screen at the requested tab. Exceptions are kept in a field
 * instead of being thrown, and onPostExecute reads that field after closing the dialog.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import app.core.AppHelper;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ProfileTabsActivity;

import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

public class ProfileTask extends AsyncTask<Void, Void, PaymentProto.ProfileDetails> {
    private Activity activity;
    /**
     * Replaced in onPreExecute with a newly built dialog, so the dialog passed to the constructor
     * is never the one shown.
     */
    private AlertDialog dialog;
    private int tab;

    /**
     * Set by doInBackground when the profile call throws one of the four caught exception types;
     * it stays null on success.
     */
    private Exception except;

    public ProfileTask(Activity activity, AlertDialog dialog, int tab) {
        this.activity = activity;
        this.dialog = dialog;
        this.tab = tab;
    }

    @Override
    protected PaymentProto.ProfileDetails doInBackground(Void... params) {
        try {
            return HomeActivity.sessionData.getProfile();
        } catch (SessionExpiredException e) {
            except = e;
            return null;
        } catch (NetworkException e) {
            except = e;
            return null;
        } catch (ServerException e) {
            except = e;
            return null;
        } catch (ApiException e) {
            except = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PaymentProto.ProfileDetails response) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only an expired session gets a retry prompt. After any other caught error the response
        // is null, so once the dialog closes nothing further happens.
        if (except instanceof SessionExpiredException) {
            AppHelper.showRetryPrompt(activity, new ProfileTask(activity, dialog, tab));
            return;
        }
        if (response != null) {
            if (response.hasFourth() && response.getFourth() != null){
                    // A profile with a fourth part sets config entry 6 to 1; without it the entry
                    // is left as it was.
                    CardDatabase.setConfigValue(6, 1L);
            }
            if (response.hasFirst()) {
                SessionCache.setContact(response.getFirst());
            }
            if (response.hasSecond()) {
                SessionCache.setBillingAddresses(response.getSecond());
            }
            if (response.hasThird()) {
                SessionCache.setShippingAddresses(response.getThird());
            } 
            // The cache is filled before ProfileTabsActivity starts, and finishing this activity
            // keeps it off the back stack.
            Intent profile = new Intent(activity, ProfileTabsActivity.class);
            profile.putExtra("profile_tab", tab);
            activity.startActivity(profile);
            activity.finish();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setView(R.layout.loading_dialog);
        builder.setTitle("Fetching Profile");
        dialog = builder.create();
        dialog.show();
    }
}
