/*
 * Lets the user choose how to pay for a voucher, using the cached payment options: item 0 is the
 * card route, item 1 cash and item 2 the route flagged isPnp. Tapping an option's card view checks
 * only its radio button. The cash routes pass fee, fee type and voucher details to
 * PayWithCashConfirmationActivity. The card route runs CardPaymentTask, which buys the voucher and
 * keeps the response details in paymentToken. It then runs VoucherLookupTask, which looks up that
 * token and opens VoucherCardPaymentActivity with the resulting ResponseBean and the card fee.
 * Expired sessions re-offer the failing task as a new instance.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import app.core.AppHelper;
import app.core.ClientException;
import app.core.LoadingDialog;
import app.core.LocationHelper;
import app.proto.CacheProto;
import app.proto.PaymentProto;
import app.payment.error.SessionExpiredException;
import app.storage.SessionCache;

public class PaymentMethodActivity extends AppCompatActivity {

    /**
     * Left null when the session cache holds no options; handlePaymentSelection then buys
     * nothing.
     */
    private PaymentProto.ItemListMessage paymentOptions;

    /**
     * Each option has a matching card view, radio button, label and fee label; onCreate fills the
     * labels from paymentOptions in the same card, cash, isPnp order.
     */
    private CardView cardOption;
    private CardView cashOption;
    private CardView pnpOption;

    private RadioButton cardRadio;
    private RadioButton cashRadio;
    private RadioButton pnpRadio;

    private TextView cardLabel;
    private TextView cashLabel;
    private TextView pnpLabel;

    private TextView cardFeeLabel;
    private TextView cashFeeLabel;
    private TextView pnpFeeLabel;

    private TextView amountLabel;
    private TextView msisdnLabel;

    private String voucherAmount;
    private String voucherMsisdn;
    /**
     * Filled from the purchase response details by CardPaymentTask; VoucherLookupTask URL-encodes
     * it and sends it as the lookup query.
     */
    private String paymentToken;
    /**
     * Assigned only in showPaymentOptionInfo, so dismissDialog must not run before that dialog has
     * been shown.
     */
    private AlertDialog dialog;

    /**
     * The three radios are cleared by hand, so after any select method exactly one of them is
     * checked.
     */
    private void clearRadioSelection() {
        cardRadio.setChecked(false);
        cashRadio.setChecked(false);
        pnpRadio.setChecked(false);
    }

    private void selectCard(View view) {
        clearRadioSelection();
        cardRadio.setChecked(true);
    }

    private void selectCash(View view) {
        clearRadioSelection();
        cashRadio.setChecked(true);
    }

    private void selectPnp(View view) {
        clearRadioSelection();
        pnpRadio.setChecked(true);
    }

    public void dismissDialog(View view) {
        dialog.dismiss();
    }

    public void handleCancel(View view) {
        finish();
    }

    public void handlePaymentSelection(View view) {
        if (paymentOptions == null) {
            // Without the options there are no fees to pass on, so nothing is bought.
            AppHelper.showSnackbar(findViewById(R.id.content), "Error, please try again", Snackbar.LENGTH_LONG);
        } else if (cardRadio.isChecked()) {
            new CardPaymentTask().execute();
        } else {
            Intent intent = new Intent(this, PayWithCashConfirmationActivity.class);
            if (cashRadio.isChecked()) {
                // Fee and feeType go through as the strings in the option; the confirmation screen
                // parses the fee and treats any non-FIXED type as a percentage.
                intent.putExtra("fee", paymentOptions.getItem(1).getFee());
                intent.putExtra("feeType", paymentOptions.getItem(1).getFeeType());
                intent.putExtra("isPnp", false);
            } else {
                intent.putExtra("fee", paymentOptions.getItem(2).getFee());
                intent.putExtra("feeType", paymentOptions.getItem(2).getFeeType());
                intent.putExtra("isPnp", true);
            }
            // The amount is passed with its leading character intact, because the confirmation
            // screen strips it itself.
            intent.putExtra("voucherAmount", voucherAmount);
            intent.putExtra("voucherMsisdn", voucherMsisdn);
            // This activity is not finished here, so Back from the confirmation returns to the
            // choice.
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = toolbar.findViewById(R.id.titleToolbar);
        titleToolbar.setVisibility(View.VISIBLE);
        titleToolbar.setText(R.string.buy_voucher_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardOption = findViewById(R.id.payWithCard);
        cashOption = findViewById(R.id.payWithCash);
        pnpOption = findViewById(R.id.payAtPickNPay);

        cardRadio = findViewById(R.id.payWithCardRb);
        cashRadio = findViewById(R.id.payWithCashRb);
        pnpRadio = findViewById(R.id.payAtPickNPayRb);

        cardLabel = findViewById(R.id.payWithCardTv);
        cardFeeLabel = findViewById(R.id.payWithCardFeesTv);
        cashLabel = findViewById(R.id.payWithCashTv);
        cashFeeLabel = findViewById(R.id.payWithCashFeesTv);
        pnpLabel = findViewById(R.id.payAtPickNPayTv);
        pnpFeeLabel = findViewById(R.id.payAtPickNPayFeesTv);

        amountLabel = findViewById(R.id.voucherAmountTv);
        msisdnLabel = findViewById(R.id.voucherMsisdnTv);

        voucherAmount = getIntent().getStringExtra("voucherAmount");
        voucherMsisdn = getIntent().getStringExtra("voucherMsisdn");

        amountLabel.setText(voucherAmount + " " + getString(R.string.scan_to_pay_voucher));
        msisdnLabel.setText(voucherMsisdn);
        // Card is checked by default, so handlePaymentSelection always sees a chosen route.
        cardRadio.setChecked(true);

        cardOption.setOnClickListener(this::selectCard);
        cashOption.setOnClickListener(this::selectCash);
        pnpOption.setOnClickListener(this::selectPnp);

        // If the cache has no options, paymentOptions stays null and the labels keep their layout
        // text.
        if (SessionCache.getPaymentOptions() != null) {
            paymentOptions = SessionCache.getPaymentOptions();
            if (paymentOptions != null && paymentOptions.getItemCount() > 0) {
                cardLabel.setText(paymentOptions.getItem(0).getLabel());
                // A FIXED fee of "5" shows as "(Fee: R5.00)", rounded half-up to two places; any
                // other type shows the raw value, as in "(Fees: 2%)".
                cardFeeLabel.setText(paymentOptions.getItem(0).getFeeType().equalsIgnoreCase("FIXED")
                        ? "(Fee: R" + new BigDecimal(Double.parseDouble(paymentOptions.getItem(0).getFee())).setScale(2, RoundingMode.HALF_UP) + ")"
                        : "(Fees: " + paymentOptions.getItem(0).getFee() + "%)"
                );

                if (paymentOptions.getItem(1) != null) {
                    cashLabel.setText(paymentOptions.getItem(1).getLabel());
                    cashFeeLabel.setText(paymentOptions.getItem(1).getFeeType().equalsIgnoreCase("FIXED")
                            ? "(Fee: R" + new BigDecimal(Double.parseDouble(paymentOptions.getItem(1).getFee())).setScale(2, RoundingMode.HALF_UP) + ")"
                            : "(Fees: " + paymentOptions.getItem(1).getFee() + "%)"
                    );
                } else {
                    // Only the card view is hidden; its radio state is left as it was.
                    cashOption.setVisibility(View.GONE);
                }

                if (paymentOptions.getItem(2) != null) {
                    pnpLabel.setText(paymentOptions.getItem(2).getLabel());
                    pnpFeeLabel.setText(paymentOptions.getItem(2).getFeeType().equalsIgnoreCase("FIXED")
                            ? "(Fee: R" + new BigDecimal(Double.parseDouble(paymentOptions.getItem(2).getFee())).setScale(2, RoundingMode.HALF_UP) + ")"
                            : "(Fees: " + paymentOptions.getItem(2).getFee() + "%)"
                    );
                } else {
                    pnpOption.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation resets the cached access token to an empty string before closing; this
            // token is also what the recipient check compares against.
            SessionCache.setAccessToken("");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showPaymentOptionInfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentMethodActivity.this, R.style.customDialog);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(PaymentMethodActivity.this).inflate(R.layout.payment_info_dialog, viewGroup, false);
        builder.setView(dialogView);
        // Making the dialog non-cancelable means only dismissDialog closes it, not Back or an
        // outside tap.
        builder.setCancelable(false);
        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Starts from the window's current attributes so that only dim, size and gravity are
            // overridden. A dimAmount of 1.0 fully darkens what lies behind.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.dimAmount = 1.0f;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
        dialog.show();
    }

    private class CardPaymentTask extends AsyncTask<Void, Void, PaymentProto.ResultMessage> {

        private LoadingDialog progressDialog;
        private Exception error;

        @Override
        protected PaymentProto.ResultMessage doInBackground(Void... voids) {
            try {
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                // The recipient becomes "own" when the voucher number equals the cached access
                // token, ignoring case; the amount sent drops the extra's first character.
                String recipient = voucherMsisdn.equalsIgnoreCase(SessionCache.getAccessToken()) ? "own" : voucherMsisdn;
                return HomeActivity.sessionData.voucherPurchase(voucherAmount.substring(1), recipient, CacheProto.CardOption.CardType.CARD, LocationHelper.getCellLocation(PaymentMethodActivity.this).stopLocationUpdates());
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.ResultMessage resultMessage) {
            if (AppHelper.isActivityAlive(PaymentMethodActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(PaymentMethodActivity.this, new CardPaymentTask());
            } else {
                if (resultMessage != null && resultMessage.getStatus() == PaymentProto.ResultMessage.Status.SUCCESS) {
                    // The response details serve as the token for the lookup that follows, so the
                    // lookup task must only start after this assignment.
                    paymentToken = resultMessage.getDetails();
                    new VoucherLookupTask().execute();
                } else {
                    try {
                        AppHelper.showSnackbar(findViewById(R.id.content),
                                "Error, please try again",
                                Snackbar.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (AppHelper.isActivityAlive(PaymentMethodActivity.this)) {
                progressDialog = new LoadingDialog(PaymentMethodActivity.this);
                String message = getString(R.string.hold_a_second);
                progressDialog.showLoading(message, getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"));
            }
        }
    }

    private class VoucherLookupTask extends AsyncTask<Void, Void, ResponseBean> {

        private LoadingDialog progressDialog;
        private Exception error;

        @Override
        protected ResponseBean doInBackground(Void... voids) {
            try {
                // The token is URL-encoded as UTF-8 and queried in "MANUAL" mode.
                PaymentProto.LookupResponse product = HomeActivity.sessionData.queryLookup(URLEncoder.encode(paymentToken, "UTF-8"), "MANUAL");
                if (!product.hasFirstDetail()) {
                    // A response without a first detail becomes a ClientException carrying the
                    // product name, which onPostExecute shows as the snackbar text.
                    throw new ClientException(product.getName());
                }

                return AppHelper.buildResponse(product.getFirstDetail());
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ResponseBean product) {
            if (AppHelper.isActivityAlive(PaymentMethodActivity.this)) {
                progressDialog.dismissDialog();
            }
            // Both expired sessions and I/O failures get a non-cancelable retry dialog holding a
            // fresh lookup task.
            if (error instanceof SessionExpiredException || error instanceof IOException) {
                AppHelper.showRetryDialogNonCancelable(PaymentMethodActivity.this, new VoucherLookupTask(), true);
            } else if (error instanceof ClientException) {
                AppHelper.showSnackbar(findViewById(R.id.content), error.getMessage(), Snackbar.LENGTH_LONG);
            } else {
                if (product != null) {
                    Intent intent = new Intent(PaymentMethodActivity.this, VoucherCardPaymentActivity.class);
                    // paymentOptions is non-null here, because the card task only starts after
                    // handlePaymentSelection has checked it; item 0 supplies the card fee.
                    intent.putExtra("fee", paymentOptions.getItem(0).getFee());
                    intent.putExtra("feeType", paymentOptions.getItem(0).getFeeType());
                    intent.putExtra("voucherAmount", voucherAmount);
                    intent.putExtra("voucherMsisdn", voucherMsisdn);
                    intent.putExtra("product", product);
                    startActivity(intent);
                    // This screen is finished so that Back from the card payment does not return
                    // to the method choice.
                    finish();
                } else {
                    AppHelper.showSnackbar(findViewById(R.id.content), "Error, please try again", Snackbar.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(PaymentMethodActivity.this)) {
                progressDialog = new LoadingDialog(PaymentMethodActivity.this);
                String message = getString(R.string.hold_a_second);
                // The second argument to showLoading is true only when the wallet_id string
                // resource matches a fixed value, ignoring case.
                progressDialog.showLoading(message, getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"));
            }
        }
    }
}
