/*
 * Runs a card validation request for one card off the main thread and reports the result in a
 * dialog. onPreExecute shows a loading dialog, doInBackground calls validateCard and keeps any
 * exception in a field, and onPostExecute reads that field after dismissing the loader. A session
 * expiry offers a retry with a new task. A response with a name shows a dialog that cannot be
 * cancelled, whose OK button syncs records and closes the activity.
 */
package com.dravalor.masterpasslibrary.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;

import app.proto.PaymentProto;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.payment.error.SessionExpiredException;

public class ValidateCancelTask extends AsyncTask<Void, Void, PaymentProto.Envelope> {


    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it exists only while the task is
     * running.
     */
    private LoadingDialog customLoader;
    private Activity activity;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs these two steps
     * in that order, so the value is visible when it is checked.
     */
    private Exception error;
    private Long cardId;

    public ValidateCancelTask(Activity activity, long cardId) {
        this.activity = activity;
        this.cardId = cardId;
    }


    @Override
    protected PaymentProto.Envelope doInBackground(Void... voids) {
        PaymentProto.Envelope response = null;
        try {
            // If this call throws, null goes to onPostExecute and the cause is kept in error.
            response = HomeActivity.sessionData.validateCard(false, cardId, null);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        return response;
    }


    @Override
    protected void onPostExecute(final PaymentProto.Envelope response) {

        try {
            customLoader.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fresh task is passed because an AsyncTask instance can be executed only once.
        if (error instanceof SessionExpiredException) {
            AppHelper.showRetryPrompt(activity, new ValidateCancelTask(activity, cardId));
        } else if (response != null) {
            // A null response or a null name shows nothing and leaves the activity open.
            if (response.getName() != null) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.setTitle(activity.getString(R.string.app_name))
                        .setMessage(response.getName())
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (id == DialogInterface.BUTTON_POSITIVE) {
                                    dialog.cancel();
                                    // A sync failure is swallowed so that activity.finish() still
                                    // runs.
                                    try{
                                        if (response.hasMessage())
                                            CardUtils.syncRecords(response.getMessage());
                                    }catch (Exception ex){}
                                    activity.finish();
                                }
                            }
                        })
                        .setCancelable(false);
                alertDialogBuilder.show();

            }
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        customLoader = new LoadingDialog(activity);
        // The second argument is true only when the wallet_id string equals "CAPITEC", ignoring
        // case.
        customLoader.showLoading(activity.getString(R.string.processing_validation), activity.getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"));
    }


}
