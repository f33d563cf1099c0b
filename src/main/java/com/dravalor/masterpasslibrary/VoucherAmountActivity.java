/*
 * Gathers the voucher amount and recipient number, checks both when the user continues, and passes
 * them to PaymentMethodActivity as extras. The own number comes from OwnNumberTask, which starts
 * in onCreate and again when the user continues with the own number before it has arrived; until
 * then ownMsisdn is empty. selectRecipient keeps the two radio buttons exclusive and also shows or
 * hides the other-number fields.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.core.LoadingDialog;
import app.payment.error.SessionExpiredException;
import app.storage.SessionCache;

/**
 * First voucher step: the amount in whole units and the recipient, the user's own number or
 * another one with its dial code. The own number goes to SessionCache as the access token, so the
 * next screens send "own" for it.
 */
public class VoucherAmountActivity extends AppCompatActivity {

    private EditText amountInput;
    private RadioButton ownNumberRadio;
    private RadioButton otherNumberRadio;
    private TextView ownNumberText;
    private LinearLayout otherNumberLayout;
    private EditText countryCode;
    private EditText mobileNumber;
    /**
     * Stays empty until OwnNumberTask succeeds; continueToPayment treats empty as not loaded yet.
     */
    private String ownMsisdn = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_amount);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = toolbar.findViewById(R.id.titleToolbar);
        titleToolbar.setVisibility(View.VISIBLE);
        titleToolbar.setText(R.string.buy_voucher_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        amountInput = findViewById(R.id.edtVoucherAmount);
        ownNumberRadio = findViewById(R.id.ownNumberRb);
        otherNumberRadio = findViewById(R.id.otherNumberRb);
        ownNumberText = findViewById(R.id.ownNumberTv);
        otherNumberLayout = findViewById(R.id.otherNumberLayout);
        countryCode = findViewById(R.id.countryCode);
        mobileNumber = findViewById(R.id.mobileNumber);

        ownNumberRadio.setOnClickListener(v -> selectRecipient(false));
        otherNumberRadio.setOnClickListener(v -> selectRecipient(true));
        // Starts on the own-number choice, with the other-number fields hidden.
        selectRecipient(false);

        new OwnNumberTask().execute();
    }

    private void selectRecipient(boolean other) {
        // Both buttons are set explicitly, so exactly one is checked whichever was tapped.
        ownNumberRadio.setChecked(!other);
        otherNumberRadio.setChecked(other);
        otherNumberLayout.setVisibility(other ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Layout click handler: a whole amount above zero and, for another recipient, a local number of
     * 8 to 13 digits after leading zeros are dropped.
     */
    public void continueToPayment(View view) {
        String amount = amountInput.getText().toString().trim();
        // Digits only, so "12.50", "-5" and "" fail. "0050" passes and becomes 50 below, while "0"
        // fails the zero check.
        if (!amount.matches("[0-9]+") || Long.parseLong(amount) <= 0) {
            amountInput.setError(getString(R.string.invalid_voucher_amount));
            amountInput.requestFocus();
            return;
        }
        String msisdn;
        if (otherNumberRadio.isChecked()) {
            // Strips leading zeros but keeps a lone zero. "0821234567" becomes "821234567" (9
            // digits, accepted), while "000" becomes "0" and fails the 8-digit minimum.
            String local = mobileNumber.getText().toString().trim().replaceFirst("^0+(?!$)", "");
            if (!local.matches("[0-9]{8,13}")) {
                mobileNumber.setError(getString(R.string.invalid_mobile_number));
                mobileNumber.requestFocus();
                return;
            }
            // The dial code is prepended as typed and is not checked: "27" and "821234567" give
            // "27821234567".
            msisdn = countryCode.getText().toString().trim() + local;
        } else {
            // The own number has not loaded, or its fetch failed, so the user sees a network error
            // and the lookup is retried instead of continuing.
            if (ownMsisdn.isEmpty()) {
                AppHelper.showSnackbar(findViewById(android.R.id.content), getString(R.string.network_error), Snackbar.LENGTH_LONG);
                new OwnNumberTask().execute();
                return;
            }
            msisdn = ownMsisdn;
        }
        AppHelper.hideKeyboard(this);
        // Stores ownMsisdn whichever recipient was chosen.
        SessionCache.setAccessToken(ownMsisdn);
        Intent intent = new Intent(this, PaymentMethodActivity.class);
        // Parsing again drops leading zeros, so "0050" is sent as the currency string followed by
        // "50".
        intent.putExtra("voucherAmount", getString(R.string.voucher_currency) + Long.parseLong(amount));
        intent.putExtra("voucherMsisdn", msisdn);
        startActivity(intent);
    }

    /**
     * Fetches the number this session is registered to, shown as the "own number" choice.
     */
    class OwnNumberTask extends AsyncTask<Void, Void, String> {
        private Exception error;
        private LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only while the activity is alive, so progressDialog can stay
            // null; the dismiss below is wrapped in a try for that case.
            if (AppHelper.isActivityAlive(VoucherAmountActivity.this)) {
                progressDialog = new LoadingDialog(VoucherAmountActivity.this);
                progressDialog.showLoading(getString(R.string.hold_a_second), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Any exception is caught. Only SessionExpiredException leads to a retry prompt;
                // other failures leave ownMsisdn empty.
                return HomeActivity.sessionData.getSessionMsisdn();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String msisdn) {
            if (AppHelper.isActivityAlive(VoucherAmountActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (error instanceof SessionExpiredException) {
                // The retry needs a new task, since an AsyncTask runs only once.
                AppHelper.showRetryPrompt(VoucherAmountActivity.this, new OwnNumberTask());
            } else if (msisdn != null) {
                // Trimmed, so surrounding whitespace reaches neither the displayed number nor the
                // extras.
                ownMsisdn = msisdn.trim();
                ownNumberText.setText(ownMsisdn);
            }
        }
    }
}
