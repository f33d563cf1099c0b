/*
 * Collects the card's CVV after a 3-D Secure step and submits it together with the 3-D Secure
 * results carried in the "product" extra. It then polls for a receipt and reports the outcome.
 * authProceed fills the shared authData and starts SubmitAuthTask. When that task gets a SUCCESS
 * result it starts ReceiptPollTask, which reads the receiptId the first task stored. Both tasks
 * make their network calls off the main thread through HomeActivity.sessionData, show a
 * LoadingDialog while they run, and offer a retry prompt with a fresh task when the session has
 * expired. Back and home navigation do not leave the screen; they offer a cancel that runs
 * ValidateCancelTask for the card.
 */
package com.dravalor.masterpasslibrary;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.core.LocationHelper;
import app.proto.PaymentProto;
import app.storage.CardDatabase;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;
import com.dravalor.masterpasslibrary.tasks.ValidateCancelTask;

import app.model.Card;

import app.payment.model.Auth3DsRequest;
import app.payment.model.CardPaymentRequest;

import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

public class Validate3DsCompleteActivity extends AppCompatActivity {

    private EditText cvvInput;
    private TextView cvvErrorView;
    /**
     * Created once per activity and filled in by authProceed with cvv, location and cardId, so a
     * retried SubmitAuthTask sends the same object again.
     */
    private CardPaymentRequest authData = new CardPaymentRequest();
    private Card card;
    /**
     * Set in SubmitAuthTask's background step from the result's amount field and passed to every
     * pollValidate3ds call; it stays null until a submit returns a result.
     */
    private Long receiptId;
    /**
     * Read from the "product" extra in onCreate; it supplies the paRes and secureCodeId sent with
     * the CVV.
     */
    private ResponseBean responseBean;
    private TextView titleView;

    /**
     * Pressing Yes starts ValidateCancelTask for the current card; pressing No only closes the
     * dialog and leaves the user on this screen.
     */
    private void showCancelDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new ValidateCancelTask(Validate3DsCompleteActivity.this, card.cardId).execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setMessage("Warning: Canceling will remove this card from your profile").setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Click handler for the proceed button. It rejects any CVV shorter than 3 characters: "12"
     * shows the error and refocuses the field, while "123" goes on to submit.
     */
    public void authProceed(View view) {

        if (cvvInput.getText().length() < 3) {
            // How the error is shown depends on the wallet_id resource: a red box plus an error
            // label for the matching wallet, the field's own setError text otherwise.
            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                cvvInput.setBackgroundResource(R.drawable.bg_box_error);
                cvvErrorView.setVisibility(View.VISIBLE);
            } else {
                cvvInput.setError(getString(R.string.min_cvv_length));
            }
            cvvInput.requestFocus();
            return;
        }

        // Resets the error styling left by an earlier short entry before submitting.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            cvvInput.setBackgroundResource(R.drawable.bg_box_normal);
            cvvErrorView.setVisibility(View.GONE);
        }

        authData.cvv = cvvInput.getText().toString();
        AppHelper.hideKeyboard(this);

        // Location is attached only while fine-location permission is granted; otherwise
        // authData.location keeps whatever value it already had.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            authData.location = LocationHelper.getCellLocation(this);
        }

        authData.cardId = card.cardId;
        new SubmitAuthTask().execute();
    }

    /**
     * Back never leaves directly; it always goes through the cancel confirmation.
     */
    @Override
    public void onBackPressed() {

        //Check for Location permission granted
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.getCellLocation(this);
        }
        showCancelDialog();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView adds content, which is why this
        // comes first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);


        super.onCreate(savedInstanceState);

        // Without permission, location tracking is not started here; authProceed then skips the
        // location field.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else {
            LocationHelper.startLocationTracking(Validate3DsCompleteActivity.this);
        }


        setContentView(R.layout.activity_auth3ds);
        // Rebuilds shared app state when the gateway or the session is missing, because both tasks
        // call HomeActivity.sessionData.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            titleView = toolbar.findViewById(R.id.titleToolbar);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.add_bank_card);
        }
        // The card is looked up by the "cardId" extra, defaulting to 0 when the extra is absent.
        card = CardDatabase.getCard(this.getIntent().getLongExtra("cardId", 0L));
        // Requires an extras bundle holding a ResponseBean under "product"; the submit task
        // dereferences it.
        responseBean = (ResponseBean) this.getIntent().getExtras().get("product");

        cvvInput = findViewById(R.id.edtCvv);
        cvvErrorView = findViewById(R.id.tvCvvError);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showCancelDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the CVV and the 3-D Secure details for validation. It records the receipt id used for
     * polling, or the exception that stopped it.
     */
    private class SubmitAuthTask extends AsyncTask<Void, Void, PaymentProto.PaymentResult> {
        Exception error;
        private LoadingDialog progressDialog;

        @Override
        protected PaymentProto.PaymentResult doInBackground(Void... params) {

            try {

                // Built from responseBean on every run, so a retry reuses the same paRes and
                // secureCodeId.
                Auth3DsRequest threeDsDetails = new Auth3DsRequest();
                threeDsDetails.paRes = responseBean.getPaRes();
                threeDsDetails.secureCodeId = responseBean.getSecureCodeId();

                PaymentProto.PaymentResult result = HomeActivity.sessionData.validate3ds(authData, threeDsDetails);
                receiptId = result.getAmount();

                return result;

            } catch (SessionExpiredException e) {
                error = e;
            } catch (NetworkException e) {
                error = e;
            } catch (ServerException e) {
                error = e;
            } catch (ApiException e) {
                error = e;
            }

            // Reached only after one of the four caught exceptions, with error set; onPostExecute
            // then treats the run as failed.
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.PaymentResult response) {
            // The loading dialog is dismissed only while the activity is alive; a failure while
            // dismissing is logged and ignored.
            if (AppHelper.isActivityAlive(Validate3DsCompleteActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An AsyncTask instance can run only once, so the retry prompt gets a new task.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(Validate3DsCompleteActivity.this, new SubmitAuthTask());
                return;
            }

            // Only a SUCCESS status starts polling. A null result or any other status shows a
            // generic error and leaves the user on this screen to try again.
            if (response != null && response.getStatus() == PaymentProto.PaymentResult.ResultCode.SUCCESS) {
                new ReceiptPollTask().execute();
            } else {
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
            // The loading dialog is created only if the activity is alive, and the second argument
            // picks the wallet-specific look.
            if (AppHelper.isActivityAlive(Validate3DsCompleteActivity.this)) {
                progressDialog = new LoadingDialog(Validate3DsCompleteActivity.this);
                progressDialog.showLoading(getString(R.string.validating_with_bank), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }

    /**
     * Receipt Polling
     **/
    private class ReceiptPollTask extends AsyncTask<Void, Void, PaymentProto.ReceiptResponse> {
        /**
         * Waits for the receipt tied to receiptId and stores the returned records. It falls back
         * to re-syncing the card when the receipt is not a success.
         */
        Exception error;
        private LoadingDialog progressDialog;

        @Override
        protected PaymentProto.ReceiptResponse doInBackground(Void... params) {

            try {
                // One immediate poll plus up to 30 retries: at most 31 calls and about 60 seconds
                // of sleeping before giving up.
                PaymentProto.ReceiptResponse resp = HomeActivity.sessionData.pollValidate3ds(receiptId);
                int attempts = 0;

                // Retry every 2 seconds, at most 30 times, until a receipt arrives
                while (resp == null && attempts < 30) {
                    attempts++;
                    Thread.sleep(2000);
                    resp = HomeActivity.sessionData.pollValidate3ds(receiptId);
                }

                if (resp != null) {

                    // The header record is saved whenever one is present, before the status is
                    // checked.
                    if (resp.getHeader() != null) {
                        CardUtils.saveRecord(CardUtils.toRecord(resp.getHeader(), true));
                    }

                    if (resp.getStatus() == PaymentProto.ReceiptResponse.Status.SUCCESS) {
                        if (resp.hasBody()) {
                            CardUtils.syncRecords(resp.getBody());
                        }
                    } else {
                        PaymentProto.Envelope envelope = HomeActivity.sessionData.validateCard(false, card.cardId, null);

                        if (envelope.hasMessage()) {
                            CardUtils.syncRecords(envelope.getMessage());
                        }
                    }
                }

                // Still null if every poll returned nothing, which onPostExecute reports as a
                // timeout.
                return resp;
            } catch (SessionExpiredException e) {
                error = e;
            } catch (NetworkException e) {
                error = e;
            } catch (ServerException e) {
                error = e;
            } catch (InterruptedException e) {
                error = e;
            } catch (ApiException e) {
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.ReceiptResponse response) {
            if (AppHelper.isActivityAlive(Validate3DsCompleteActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(Validate3DsCompleteActivity.this, new ReceiptPollTask());
                return;
            }

            // Covers both a polling timeout and any caught error other than session expiry. The
            // user sees the timeout message and the screen closes.
            if (response == null) {
                try {
                    AppHelper.showSnackbar(findViewById(android.R.id.content), getString(R.string.timeout_waiting_for_receipt), Snackbar.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Validate3DsCompleteActivity.this.finish();
            } else {
                String message = "";

                // For the matching wallet, the result opens SuccessCardActivity or
                // FailedCardActivity and finishes; other wallets get a message in the dialog
                // below.
                if (response.getStatus() == PaymentProto.ReceiptResponse.Status.SUCCESS) {
                    if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        message = "Card Authenticated";
                    } else {
                        Intent intent = new Intent(Validate3DsCompleteActivity.this, SuccessCardActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        message = "Card Authentication Failed, please try adding it again. If the error persists please contact your bank.";
                    } else {
                        Intent intent = new Intent(Validate3DsCompleteActivity.this, FailedCardActivity.class);
                        intent.putExtra("from", getString(R.string.add_card));
                        startActivity(intent);
                        finish();
                    }
                }

                // The dialog cannot be cancelled, so the user can leave only through Ok, which
                // finishes the activity.
                if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Validate3DsCompleteActivity.this);
                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Validate3DsCompleteActivity.this.finish();
                                    break;
                            }
                        }
                    };

                    builder.setTitle(getString(R.string.app_name))
                            .setMessage(message).setPositiveButton("Ok", clickListener).setCancelable(false);

                    builder.show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(Validate3DsCompleteActivity.this)) {
                progressDialog = new LoadingDialog(Validate3DsCompleteActivity.this);
                // Shows the wait-for-receipt message using the same wallet-dependent look as the
                // submit task.
                progressDialog.showLoading(getString(R.string.waiting_for_receipt), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }
}
