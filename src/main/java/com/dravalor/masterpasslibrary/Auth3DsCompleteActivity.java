/*
 * Completes a 3-D Secure card authentication in two background stages after the user enters the
 * card CVV. On proceed, the CVV, the default card's id and, when permitted, a cell location are
 * written into a shared payment request. Auth3dsTask then sends that request with the paRes and
 * secure code id taken from the "product" intent extra. A SUCCESS result starts ReceiptPollTask,
 * which polls with the id stored by the first task, syncs any returned records, reports the
 * outcome and closes the screen. If either task hits an expired session, it offers a retry prompt
 * carrying a fresh task instance.
 */
package com.dravalor.masterpasslibrary;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.core.LocationHelper;
import app.model.Card;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.payment.model.Auth3DsRequest;
import app.payment.model.CardPaymentRequest;
import app.proto.PaymentProto.PaymentResult;
import app.proto.PaymentProto.ReceiptResponse;
import app.storage.CardDatabase;

public class Auth3DsCompleteActivity extends AppCompatActivity {

    /**
     * Loaded from the card database in onCreate; only its cardId is copied into the request, at
     * proceed time.
     */
    private Card card;
    /**
     * Supplies the paRes and secure code id for Auth3dsTask; it is read from the "product" extra,
     * so the launching intent must carry extras of this type or onCreate throws.
     */
    private ResponseBean responseBean;
    /**
     * One request object is reused for every proceed tap and retry, so each tap overwrites its
     * CVV, location and card id in place.
     */
    private CardPaymentRequest cardRequest = new CardPaymentRequest();
    private EditText cvvInput;
    /**
     * Written by Auth3dsTask on its worker thread and read by ReceiptPollTask. It is null until a
     * first successful authentication, which is the only path that starts polling.
     */
    private Long transactionId;

    /**
     * Back press and the toolbar home button both route here, so both leave the screen the same
     * way without sending anything.
     */
    private void cancelAuth() {

        LocationHelper.getCellLocation(this);

        finish();
    }
    public void authProceed(View view) {

        // Fewer than three characters is rejected with an inline error and nothing is sent. For
        // example, "12" stops here and "123" passes; no upper bound is checked in this method.
        if(cvvInput.getText().length() < 3) {
            cvvInput.setError(getString(R.string.min_cvv_length));
            cvvInput.requestFocus();
            return;
        }
        cardRequest.cvv = cvvInput.getText().toString();

        // The keyboard is hidden before the task's loading dialog appears.
        AppHelper.hideKeyboard(this);

        // The location is attached only when fine location is granted at tap time; otherwise the
        // request's location field is left as it was.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            cardRequest.location = LocationHelper.getCellLocation(this);
        }

        cardRequest.cardId = card.cardId;
        // Each tap creates a new task because an AsyncTask instance can be executed only once.
        new Auth3dsTask().execute();
    }

    @Override
    public void onBackPressed() {
        cancelAuth();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // A window feature must be requested before the content view is set, so this precedes
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        //request the location permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Tracking starts only when the permission is already granted; a fresh grant from this
            // request does not start it in this class.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 3);
        }
        else
            LocationHelper.startLocationTracking(this);

        setContentView(R.layout.activity_auth3ds);

        // Both tasks call HomeActivity.sessionData, so the app-wide gateway and session are
        // rebuilt when either is null.
        if(AppHelper.gateway == null || HomeActivity.sessionData == null)
            AppHelper.initApp(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        card = CardDatabase.getDefaultCard();
        responseBean = (ResponseBean) getIntent().getExtras().get("product");
        cvvInput = findViewById(R.id.edtCvv);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            cancelAuth();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the 3-D Secure completion to the server and decides whether receipt polling starts.
     */
    private class Auth3dsTask extends AsyncTask<Void, Void, PaymentResult> {

        private LoadingDialog dialog;
        /**
         * Only a SessionExpiredException changes the outcome; any other caught error leaves a null
         * result, which shows the generic error snackbar.
         */
        Exception exception;

        @Override
        protected PaymentResult doInBackground(Void... params) {

            try {
                Auth3DsRequest auth3DsRequest = new Auth3DsRequest();
                auth3DsRequest.paRes = responseBean.getPaRes();
                auth3DsRequest.secureCodeId = responseBean.getSecureCodeId();
                // Combines the shared card request (CVV, card id, location) with the paRes and
                // secure code id from the intent extra.
                PaymentResult paymentResult = HomeActivity.sessionData.auth3ds(cardRequest, auth3DsRequest);
                //Store the transaction ID
                transactionId = paymentResult.getAmount();
                return paymentResult;
            }
            catch(SessionExpiredException e) { exception = e; }
            catch(NetworkException e) { exception = e; }
            catch(ServerException e) { exception = e; }
            catch(ApiException e) { exception = e; }
            return null;
        }

        @Override
        protected void onPostExecute(final PaymentResult result) {

            // The dialog is dismissed only while the activity is alive. If the activity was not
            // alive in onPreExecute, the dialog was never created, and the catch absorbs the
            // resulting failure.
            if(AppHelper.isActivityAlive(Auth3DsCompleteActivity.this)) {

                try {
                    dialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(exception instanceof SessionExpiredException) {
                // A new task is passed because a finished AsyncTask cannot be run again; the retry
                // reuses the same shared request.
                AppHelper.showRetryPrompt(Auth3DsCompleteActivity.this, new Auth3dsTask());
                return;
            }
            else if(result != null && result.getStatus() == PaymentResult.ResultCode.SUCCESS) {
                // Polling depends on transactionId, which is set just before this success result
                // is returned.
                new ReceiptPollTask().execute();
            }
            else {
                try {
                    AppHelper.showSnackbar(findViewById(android.R.id.content), "Error, please try again", Snackbar.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(AppHelper.isActivityAlive(Auth3DsCompleteActivity.this)) {

                dialog = new LoadingDialog(Auth3DsCompleteActivity.this);
                dialog.showLoading(getString(R.string.validating_with_bank), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }

    /**
     * Polls for the receipt of the authenticated payment, stores the returned records and then
     * closes the activity.
     */
    private class ReceiptPollTask extends AsyncTask<Void, Void, ReceiptResponse> {

        private LoadingDialog dialog;
        Exception exception;

        @Override
        protected ReceiptResponse doInBackground(Void... params) {
            ReceiptResponse res = null;
            try {
                // At most 31 polls are made, i from 0 through 30, with a 2000 ms sleep between
                // them and none after the last. This gives about 60 seconds of waiting plus call
                // time before giving up.
                for(int i = 0; ; ++i) {
                    res = HomeActivity.sessionData.pollAuth3ds(transactionId);
                    // Quit if we have a receipt or have run out of retries
                    if (res != null || i >= 30) {
                        break;
                    }
                    //Give some breath time before checking again
                    Thread.sleep(2000);
                }

                if(res != null) {
                    // Body records are synced before the header record is saved.
                    if (res.hasBody()) {
                        CardUtils.syncRecords(res.getBody());
                    }

                    //Save the updated header
                    if (res.getHeader() != null) {
                        // The header is converted before it is saved. The true flag is passed
                        // as-is to toRecord.
                        CardUtils.saveRecord(CardUtils.toRecord(res.getHeader(), true));
                    }
                }
                // A null return after all polls means no receipt arrived, and onPostExecute treats
                // it as a timeout.
                return res;
            }
            catch(SessionExpiredException e) { exception = e; }
            catch(NetworkException e) { exception = e; }
            catch(ServerException e) { exception = e; }
            catch(InterruptedException e) { exception = e; }
            catch(ApiException e) { exception = e; }
            return null;
        }

        @Override
        protected void onPostExecute(final ReceiptResponse res) {

            if(AppHelper.isActivityAlive(Auth3DsCompleteActivity.this)) {

                try {
                    dialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(exception instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(Auth3DsCompleteActivity.this, new ReceiptPollTask());
                return;
            }
            else if(res == null) { //timed out
                try {
                    AppHelper.showSnackbar(findViewById(android.R.id.content), getString(R.string.timeout_waiting_for_receipt), Snackbar.LENGTH_LONG);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if(res.getStatus() == ReceiptResponse.Status.SUCCESS) {
                App2AppActivity current = App2AppActivity.current;
                // The purchase resumes through ProductDialogActivity.instance only when there is
                // no current App2AppActivity or it has not parsed. In that case that instance must
                // exist. Otherwise a snackbar asks the user to continue.
                if(current == null || !current.parsed)
                    ProductDialogActivity.instance.purchaseNow(null);
                else
                    try {
                        AppHelper.showSnackbar(findViewById(android.R.id.content), "Card Authenticated, Please continue your transaction", Snackbar.LENGTH_LONG);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
            }
            else {
                try {
                    AppHelper.showSnackbar(findViewById(android.R.id.content), "Card Authenticated Failed", Snackbar.LENGTH_LONG);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Every path except session expiry, which returns early, closes the screen here.
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(AppHelper.isActivityAlive(Auth3DsCompleteActivity.this)) {

                dialog = new LoadingDialog(Auth3DsCompleteActivity.this);
                dialog.showLoading(getString(R.string.waiting_for_receipt), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }
}
