/*
 * Shows a confirmation screen for a voucher paid in cash, works out the fee-inclusive total from
 * intent extras, and on confirmation runs two background tasks in sequence. CashPaymentTask
 * submits the purchase through HomeActivity.sessionData and stores the response timestamp in
 * transactionId. On success it starts ReceiptPollTask, which polls for the receipt with that same
 * id and opens ReceiptActivity once the receipt reports SUCCESS or PENDING. If either task fails
 * with SessionExpiredException, a retry prompt is shown with a fresh instance of the same task.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.payment.api.PaymentClient;
import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.core.LocationHelper;
import app.layout.AbstractConfirmBinding;
import app.proto.CacheProto;
import app.proto.PaymentProto;
import app.model.Receipt;
import app.payment.error.SessionExpiredException;
import app.storage.SessionCache;

public class PayWithCashConfirmationActivity extends AppCompatActivity {
    AbstractConfirmBinding binding;
    private boolean isPnp;
    private String amountText;
    private String msisdn;
    /**
     * Written by CashPaymentTask from every purchase response, whatever its status, and read by
     * ReceiptPollTask as the receipt key; it stays 0 until a response arrives.
     */
    private long transactionId;
    /**
     * Parsed from amountText by updateFeeDisplay and used as the base for both fee kinds.
     */
    double voucherValue;

    private void goHome(View view) {
        Intent intent = new Intent(PayWithCashConfirmationActivity.this, CapitecHomeActivity.class);
        // Clearing the task means Back from the home screen cannot return to this confirmation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void startPayment(View view) {
        new CashPaymentTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_pay_with_cash_confirmation);

        // Drops the first character of the extra, so "R50" becomes "50"; this trimmed string is
        // both parsed for the fee display and sent to voucherPurchase, so the extra must be
        // present and non-empty.
        amountText = getIntent().getStringExtra("voucherAmount").substring(1);
        msisdn = getIntent().getStringExtra("voucherMsisdn");

        setSupportActionBar(binding.toolbar.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView titleToolbar = binding.toolbar.toolbar.findViewById(R.id.titleToolbar);
        titleToolbar.setVisibility(View.VISIBLE);
        isPnp = getIntent().getBooleanExtra("isPnp", false);
        int textResId = isPnp ? R.string.cash_at_pnp : R.string.cash_at_atm;
        titleToolbar.setText(textResId);

        // Must run after amountText is set and the binding exists, since it parses the one and
        // writes into the other.
        updateFeeDisplay();

        binding.voucherAmountText.setText(getIntent().getStringExtra("voucherAmount") + " " + getString(R.string.scan_to_pay_voucher));
        binding.voucherMsisdnText.setText(getIntent().getStringExtra("voucherMsisdn"));
        binding.cancelButton.setOnClickListener(view -> goHome(view));
        binding.continueButton.setOnClickListener(view -> startPayment(view));

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateFeeDisplay() {
        voucherValue = Double.parseDouble(amountText);
        double amountToPay;
        double fee;

        // Any feeType other than FIXED, compared ignoring case, is treated as a percentage; both
        // feeType and fee extras must be present.
        if (getIntent().getStringExtra("feeType").equalsIgnoreCase("FIXED")) {
            fee = Double.parseDouble(getIntent().getStringExtra("fee"));
        } else {
            // the fee is a percentage of the voucher value
            double onePercent = voucherValue / 100;
            // Example: a voucher of 50 with fee "2" gives onePercent 0.5 and a fee of 1.0, so the
            // total shown is " R51.00 (fee R1.00)".
            fee = Double.parseDouble(getIntent().getStringExtra("fee")) * onePercent;
        }
        amountToPay = voucherValue + fee;
        // BigDecimal(double) keeps the exact binary value, which is then rounded half-up to two
        // decimals only for display.
        binding.voucherTotalAmountText.setText(" R" + new BigDecimal(amountToPay).setScale(2, RoundingMode.HALF_UP) + " (fee R" + new BigDecimal(fee).setScale(2, RoundingMode.HALF_UP) + ")");
    }

    private class CashPaymentTask extends AsyncTask<Void, Void, PaymentProto.ResultMessage> {

        private LoadingDialog progressDialog;
        private Exception error;

        @Override
        protected PaymentProto.ResultMessage doInBackground(Void... voids) {
            try {
                // The recipient becomes "own" when the voucher number equals the cached access
                // token, compared ignoring case.
                String recipient = msisdn.equalsIgnoreCase(SessionCache.getAccessToken()) ? "own" : msisdn;
                CacheProto.CardOption.CardType cardType = isPnp ? CacheProto.CardOption.CardType.PNP_CASH : CacheProto.CardOption.CardType.NEDBANK_ATM_CASH;
                // The location passed is whatever stopLocationUpdates returns after the cell
                // location lookup.
                PaymentProto.ResultMessage resultMessage = HomeActivity.sessionData.voucherPurchase(amountText, recipient, cardType, LocationHelper.getCellLocation(PayWithCashConfirmationActivity.this).stopLocationUpdates());
                transactionId = resultMessage.getTimestamp();
                return resultMessage;
            } catch (Exception e) {
                error = e;
            }
            // A null result with error set lets onPostExecute tell a thrown failure apart from an
            // unsuccessful response.
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.ResultMessage result) {
            if (AppHelper.isActivityAlive(PayWithCashConfirmationActivity.this)) {
                try {
                    // The catch also absorbs the case where onPreExecute found the activity gone
                    // and never created the dialog.
                    progressDialog.dismissDialog();
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }
            if (error instanceof SessionExpiredException) {
                // A new task instance is needed because an AsyncTask can be executed only once.
                AppHelper.showRetryPrompt(PayWithCashConfirmationActivity.this, new CashPaymentTask());
            } else if (result != null && result.getStatus() == PaymentProto.ResultMessage.Status.SUCCESS) {
                new ReceiptPollTask().execute();
            } else {
                try {
                    AppHelper.showSnackbar(binding.rootLayout, "Error, please try again", Snackbar.LENGTH_LONG);
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(PayWithCashConfirmationActivity.this)) {
                progressDialog = new LoadingDialog(PayWithCashConfirmationActivity.this);
                String message = getString(R.string.hold_a_second);
                progressDialog.showLoading(message, getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"));
            }
        }
    }

    private class ReceiptPollTask extends AsyncTask<Void, Void, PaymentProto.Record> {

        private LoadingDialog progressDialog;
        private Exception error;

        @Override
        protected PaymentProto.Record doInBackground(Void... voids) {
            try {
                // polls up to 120 more times, every 500 ms
                int attempts = 0;
                PaymentClient client = HomeActivity.sessionData;
                // One poll runs before the loop, so there are at most 121 calls and about 60
                // seconds of sleeping before null is returned.
                PaymentProto.Record result = client.pollReceipt(transactionId);
                while (result == null && attempts < 120) {
                    attempts++;
                    Thread.sleep(500);
                    result = HomeActivity.sessionData.pollReceipt(transactionId);
                }
                return result;
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.Record result) {
            if (AppHelper.isActivityAlive(PayWithCashConfirmationActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(PayWithCashConfirmationActivity.this, new ReceiptPollTask());
            } else if (result != null) {
                Receipt receipt = CardUtils.toRecord(result, true);
                // The receipt is saved before its status is checked, so every polled receipt is
                // stored. If the status is neither SUCCESS nor PENDING, the screen stays open with
                // no message.
                CardUtils.saveRecord(receipt);
                if ("SUCCESS".equalsIgnoreCase(receipt.getStatus()) || "PENDING".equalsIgnoreCase(receipt.getStatus())) {
                    Intent intent = new Intent(PayWithCashConfirmationActivity.this, ReceiptActivity.class);
                    intent.putExtra("receiptId", receipt.getReceiptId());
                    startActivity(intent);
                    finish();
                }
            } else {
                try {
                    // Reached when polling ran out or failed with any error other than an expired
                    // session.
                    AppHelper.showSnackbar(binding.rootLayout, getString(R.string.timeout_waiting_for_receipt), Snackbar.LENGTH_LONG);
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(PayWithCashConfirmationActivity.this)) {
                progressDialog = new LoadingDialog(PayWithCashConfirmationActivity.this);
                String message = getString(R.string.waiting_for_receipt);
                progressDialog.showLoading(message, getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"));
            }
        }
    }
}
