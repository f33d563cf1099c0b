/*
 * Collects the card verification a payment needs, submits the payment on a background task, then
 * waits for a receipt and opens a success or failure screen. onCreate loads the default card and
 * the product from the launching intent and fills the header from shared preferences. It picks
 * authMode from the product's wallet data, whether the product is on-us and the card's pay
 * channel; secure-code and card-not-present cards with nothing to type are submitted at once.
 * submitPin validates the fields for that mode and fills the shared paymentRequest, and
 * PaymentTask sends it through the session method chosen by authMode. On success ReceiptPollTask
 * polls for the record, unless the product has a callback URL, which opens in a browser instead;
 * pin, profilePassword, transactionId and tipTotal are set by earlier steps and read by later
 * ones, so that order must hold.
 */
package com.dravalor.masterpasslibrary;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import java.math.BigDecimal;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.core.LocationHelper;
import app.core.PasswordMaskTransformation;
import app.proto.PaymentProto;
import app.proto.PaymentProto.PaymentResult;
import app.proto.PaymentProto.Record;
import app.storage.CardDatabase;

import app.model.Card;
import app.model.Receipt;

import app.payment.model.Auth3DsRequest;
import app.payment.model.CardPaymentRequest;

import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

/**
 * Fields are filled in onCreate before any task runs; the tasks are inner classes, so they read
 * authMode, pin and paymentRequest from the activity directly.
 */
public class PinActivity extends AppCompatActivity {

    /**
     * One request object serves every attempt, including retries after a session timeout;
     * submitPin writes into it field by field, so a value set on an earlier attempt, such as cvv,
     * stays unless overwritten.
     */
    private final CardPaymentRequest paymentRequest = new CardPaymentRequest();
    private Card cardInfo;
    /**
     * Set by submitPin only in authMode 0, from pinView in the wallet layout or from pinInput
     * otherwise, and read by PaymentTask.
     */
    private String pin;
    private EditText pinInput;
    private Button proceedButton;
    private EditText cvvInput;
    private EditText passwordInput;
    // 0 = PIN (AMT), 1 = secure code, 2 = profile password, 3 = card not present
    private int authMode;
    /**
     * Set by submitPin in authMode 2 once the password has at least 6 characters.
     */
    private String profilePassword;
    private ResponseBean product;
    /**
     * Written by PaymentTask after the purchase call (0 when there is no result), then used as the
     * receipt polling key and in the callback URL status.
     */
    private Long transactionId;
    private EditText pinView;
    private TextView pinErrorText;
    private TextView cvvErrorText;
    protected final String className = PinActivity.class.getSimpleName();

    /**
     * Amount plus tip, computed in onCreate only when the product asks for a tip; ReceiptPollTask
     * reuses it for the amount shown on success.
     */
    private BigDecimal tipTotal;
    SharedPreferences prefs;
    private String vasImageUrl;
    /**
     * Copied from the isFromVoucher preference in onCreate, which then resets the preference so
     * the flag lasts for one visit; PaymentTask uses it to pick the failure screen.
     */
    private boolean fromVoucher;

    /**
     * Shows the PIN row. When the card needs a CVV and none is saved, it also shows the CVV row,
     * with a watcher that moves focus to the PIN once the CVV is complete, and starts focus on the
     * CVV; otherwise focus starts on the PIN. The PIN field then gets a numeric keypad with masked
     * input.
     */
    private void setupPinEntry(TextView titleHeading, TextView hint, LinearLayout cvvRow,
                               LinearLayout pinRow, String savedCvv) {
        pinRow.setVisibility(View.VISIBLE);
        hint.setVisibility(View.VISIBLE);

        View focusTarget;
        if (cardInfo.needCvv && "".equals(savedCvv)) {
            cvvInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    cvvErrorText.setVisibility(View.GONE);
                    // Exact length check: amex needs 4 digits, others 3, so a 4th digit on a
                    // non-amex card leaves complete false and focus stays on the CVV.
                    boolean complete = cardInfo.cardType.equalsIgnoreCase("amex")
                            ? cvvInput.getText().length() == 4
                            : cvvInput.getText().length() == 3;
                    if (complete) {
                        pinInput.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            cvvRow.setVisibility(View.VISIBLE);
            titleHeading.setText(getString(R.string.enter_pin_cvv_title));
            focusTarget = cvvInput;
        } else {
            cvvRow.setVisibility(View.GONE);
            titleHeading.setText(getString(R.string.enter_pin_title));
            focusTarget = pinInput;
        }
        focusTarget.requestFocus();
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Calls the cell location lookup when fine location permission is held, then closes the
     * screen; both back and the toolbar home button come here.
     */
    private void exitPinScreen() {
        if (ContextCompat.checkSelfPermission(PinActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.getCellLocation(PinActivity.this);
        }
        PinActivity.this.finish();
    }

    /**
     * Handles the Done key on pinView; any other action returns false untouched. Done always hides
     * the keyboard and clears PIN focus, but returns false while the PIN error text is visible, so
     * the event is not reported as handled.
     */
    private boolean onPinEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(pinView.getWindowToken(), 0);
        pinView.clearFocus();
        if (pinErrorText.getVisibility() == View.VISIBLE) {
            return false;
        }
        // If the CVV field had focus, clearing it also resets its box to the normal background
        // through onCvvFocusChange.
        cvvInput.clearFocus();
        return true;
    }

    /**
     * Same pattern as onPinEditorAction for the CVV field: the keyboard is hidden on Done, and the
     * event counts as handled only when no CVV error is showing.
     */
    private boolean onCvvEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(cvvInput.getWindowToken(), 0);
        if (cvvErrorText.getVisibility() == View.VISIBLE) {
            return false;
        }
        cvvInput.clearFocus();
        return true;
    }

    /**
     * Focusing either input enables the proceed button; losing focus only restores the normal box
     * and never disables the button again.
     */
    private void onCvvFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            proceedButton.setEnabled(true);
            cvvInput.setBackgroundResource(R.drawable.bg_box_focused);
        } else {
            cvvInput.setBackgroundResource(R.drawable.bg_box_normal);
        }
    }

    private void onPinFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            proceedButton.setEnabled(true);
            pinView.setBackgroundResource(R.drawable.bg_box_focused);
        } else {
            pinView.setBackgroundResource(R.drawable.bg_box_normal);
        }
    }

    private static void openBrowserForUrl(Context ctx, final String url) {
        String safeUrl = url;
        if (!safeUrl.startsWith("http://") && !safeUrl.startsWith("https://")) {
            safeUrl = "http://" + safeUrl;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl));
        ctx.startActivity(Intent.createChooser(intent,
                "Choose browser to complete your transaction"));
    }

    /**
     * Validates input for the current authMode and, only when every check passes, completes
     * paymentRequest and starts a PaymentTask. Checks run in the order CVV, PIN, password, and
     * each later stage is skipped once validInput is false, so only the first failing field shows
     * an error.
     */
    private void submitPin() {
        boolean validInput = true;

        // The CVV is checked in modes 0, 1 and 3 whenever the card needs one, including when the
        // field was prefilled from the saved value; mode 2 never sets a CVV.
        if ((authMode == 0 || authMode == 1 || authMode == 3) && cardInfo.needCvv) {
            if (cardInfo.cardType.equalsIgnoreCase("amex")) {
                if (cvvInput.getText().length() != 4) {
                    // The wallet layout shows errors in a separate text view with an error-styled
                    // box; other builds use the EditText's own error popup and move focus to the
                    // field.
                    if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        cvvErrorText.setText(getString(R.string.cvv_length_amex_error));
                        cvvInput.setBackgroundResource(R.drawable.bg_box_error);
                        cvvErrorText.setVisibility(View.VISIBLE);
                    } else {
                        cvvInput.setError(getString(R.string.cvv_length_amex_error));
                        cvvInput.requestFocus();
                    }
                    validInput = false;
                }
            } else if (cvvInput.getText().length() != 3) {
                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    cvvErrorText.setText(getString(R.string.cvv_length_non_amex_error));
                    cvvInput.setBackgroundResource(R.drawable.bg_box_error);
                    cvvErrorText.setVisibility(View.VISIBLE);
                } else {
                    cvvInput.setError(getString(R.string.cvv_length_non_amex_error));
                    cvvInput.requestFocus();
                }
                validInput = false;
            }
            if (validInput) {
                paymentRequest.cvv = cvvInput.getText().toString();
            }
        }

        if (validInput && authMode == 0) {
            // In the wallet layout the PIN comes from pinView, and an empty field gets its own
            // message; elsewhere pinInput has only the 4-digit minimum. A 3-digit entry fails in
            // both layouts and a 4-digit one passes.
            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                if (pinView.getText().length() == 0) {
                    pinErrorText.setVisibility(View.VISIBLE);
                    pinView.setBackgroundResource(R.drawable.bg_box_error);
                    pinErrorText.setText(getString(R.string.one_time_otp_require));
                    validInput = false;
                } else if (pinView.getText().length() < 4) {
                    pinErrorText.setVisibility(View.VISIBLE);
                    pinView.setBackgroundResource(R.drawable.bg_box_error);
                    pinErrorText.setText(getString(R.string.min_pin_length));
                    validInput = false;
                }
            } else if (pinInput.getText().length() < 4) {
                pinInput.setError(getString(R.string.min_pin_length));
                pinInput.requestFocus();
                validInput = false;
            }
            if (validInput) {
                pin = "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))
                        ? pinView.getText().toString()
                        : pinInput.getText().toString();
            }
        }

        if (validInput && authMode == 2) {
            // Only the length is checked: 6 or more characters passes, so a 5-character password
            // is rejected before any request is made.
            if (passwordInput.getText().length() < 6) {
                passwordInput.setError("Min Length 6 characters");
                passwordInput.requestFocus();
                validInput = false;
            } else {
                profilePassword = passwordInput.getText().toString();
            }
        }

        // Product-dependent fields are set only when the product asks for them, and the location
        // is attached only when fine location permission is held.
        if (validInput) {
            AppHelper.hideKeyboard(PinActivity.this);
            paymentRequest.code = product.getCode();
            if (ContextCompat.checkSelfPermission(PinActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                paymentRequest.location = LocationHelper.getCellLocation(PinActivity.this);
            }
            paymentRequest.cardId = cardInfo.cardId;

            if (product.isRequestBilling()) {
                // Billing and shipping values come from stored config entries looked up by fixed
                // keys.
                paymentRequest.billing = CardDatabase.getConfigValue(3);
            }
            if (product.isRequestShipping()) {
                paymentRequest.shipping = CardDatabase.getConfigValue(4);
            }

            // The extra reference is sent when the product defines either a reference name or an
            // extra input.
            if (product.getExtraReferenceName() != null || product.getExtraInput() != null) {
                paymentRequest.extraReference = product.getExtraReferenceValue();
            }

            // When onCreate added a tip, the product amount already holds the total: for example,
            // 100 plus a tip of 10 sends 110 here, with tipAmount 10 alongside.
            if (product.isRequestPartialPayment() || product.getAmount() != null) {
                paymentRequest.amount = product.getAmount();
            }

            if (product.isRequestTip()) {
                paymentRequest.tipAmount = "" + product.getTipAmount();
            }

            // PaymentTask reads the authMode, pin and profilePassword values set above.
            new PaymentTask().execute();
        }
    }

    /**
     * Returns to the home screen as the root of a new task, clearing this task's back stack, then
     * finishes this activity.
     */
    public void handleCancelButton(View view) {
        final Intent homeIntent = new Intent(this, CapitecHomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        finish();
    }

    /**
     * Back does not call super; exitPinScreen does the finishing instead.
     */
    @Override
    public void onBackPressed() {
        exitPinScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        // Request code 3 is matched in onRequestPermissionsResult, which starts tracking once
        // permission is granted.
        if (ContextCompat.checkSelfPermission(PinActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PinActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else {
            LocationHelper.startLocationTracking(PinActivity.this);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // When either the gateway or the session is missing, initApp is called before anything
        // here uses HomeActivity.sessionData.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        cardInfo = CardDatabase.getDefaultCard();
        prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The editor is kept for clearing the voucher flag at the end of onCreate.
        SharedPreferences.Editor editor = prefs.edit();
        vasImageUrl = prefs.getString("merchantLogo", "");

        // The launching intent must carry a product extra; with no extras at all, getExtras
        // returns null.
        product = (ResponseBean) getIntent().getExtras().get("product");

        setTitle("Card * " + cardInfo.cardHint);

        final CardView merchantImgCard = findViewById(R.id.menuImageCard);
        final TextView voucherMsisdn = findViewById(R.id.voucherMsisdn);
        final LinearLayout voucherMsisdnLayout = findViewById(R.id.voucherMsisdnLayout);
        final TextView amount = findViewById(R.id.amount);
        TextView merchantName = findViewById(R.id.merchantName);
        final TextView titleHeading = findViewById(R.id.enter_pin_title);
        TextView hint = findViewById(R.id.hint);
        final TextView cardHint = findViewById(R.id.txtCardHint);
        LinearLayout pinRequestLayout = findViewById(R.id.pin_request_layout);
        LinearLayout cvvRow = findViewById(R.id.cvvRow);
        LinearLayout pinRow = findViewById(R.id.layout_pin_row);
        LinearLayout passwordRow = findViewById(R.id.passwordRow);
        passwordInput = findViewById(R.id.password_input);
        pinInput = findViewById(R.id.pin_input);
        cvvInput = findViewById(R.id.edtCvv);
        proceedButton = findViewById(R.id.pinProceedButton);

        cardHint.setText(getString(R.string.cand_hint_text) + " " + cardInfo.cardHint);
        pinErrorText = findViewById(R.id.pinError);
        final TextView productTitle = findViewById(R.id.tvProductTitle);
        final TextView tvShortDescPrefix = findViewById(R.id.tvShortDescPrefix);
        final TextView tvShortDesc = findViewById(R.id.tvShortDesc);
        final ImageView merchantLogo = findViewById(R.id.merchantLogo);
        pinView = findViewById(R.id.pinView);
        cvvErrorText = findViewById(R.id.tvCvvError);
        // A saved CVV for this card is prefilled. An empty string means none is saved, and that
        // later decides whether the CVV row is shown or the payment is submitted straight away.
        String savedCvv = AppHelper.getSecureValue(PinActivity.this, AppHelper.buildCvvKey(cardInfo.cardId));
        if (!savedCvv.equals("")) {
            cvvInput.setText(savedCvv);
        }

        AppHelper.isCardAccepted(cardInfo, product.getAcceptedCards(), product.getAcceptedPayments());

        // Wallet-specific header: the toolbar title, product title and description depend on the
        // vasType preference, and a leading "To: " is stripped from descriptions.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            final TextView titleToolbarTextView = toolbar.findViewById(R.id.titleToolbar);
            titleToolbarTextView.setVisibility(View.VISIBLE);
            String vasType = prefs.getString("vasType", "");
            String description;
            if (vasType.equalsIgnoreCase(getString(R.string.pay_your_bills))) {
                titleToolbarTextView.setText(R.string.pay_bills);
                productTitle.setText(product.getMerchantName());
                description = product.getShortDescription().replace("To: ", "");
                tvShortDesc.setText(description);
            } else if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_with_card))) {
                titleToolbarTextView.setText(R.string.pay_with_card);
                productTitle.setText(product.getMerchantName());
                merchantLogo.setVisibility(View.VISIBLE);
                description = product.getShortDescription().replace("To: ", "");
                tvShortDesc.setText(description);
            } else if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.qr_payment))) {
                merchantLogo.setVisibility(View.GONE);
                merchantName.setText(product.getMerchantName());
                productTitle.setText(product.getShortDescription());
                tvShortDescPrefix.setText(getString(R.string.amount_prefix));

                if (product.getAmount() != null) {
                    tvShortDesc.setText(product.getCurrency() + product.getAmount());
                } else {
                    // Whitespace is removed from the preformatted amount, so "USD 12.50" shows as
                    // "USD12.50".
                    tvShortDesc.setText((product.getAmountString().replaceAll("\\s+", "")));
                }
                titleToolbarTextView.setText(R.string.qr_payment);
            } else if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_with_card))) {
                titleToolbarTextView.setText(R.string.pay_with_card);
            } else {
                titleToolbarTextView.setText(R.string.prepaid);
                productTitle.setText(product.getMerchantName());
                tvShortDesc.setText(product.getShortDescription().replace("To: ", ""));
            }
            pinView.setTransformationMethod(new PasswordMaskTransformation());
            // The merchant logo stored in preferences is loaded for every type except
            // pay-with-card.
            if (!prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_with_card))) {
                Glide.with(this).load(vasImageUrl).into(merchantLogo);
            }

            // Any edit hides the PIN error and restores the focused box style, so the error set by
            // submitPin disappears as soon as the user types again.
            pinView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    pinErrorText.setVisibility(View.GONE);
                    pinView.setBackgroundResource(R.drawable.bg_box_focused);
                }
            });

            // Same clearing behaviour for the CVV error; this watcher is added alongside any
            // watcher registered by setupPinEntry.
            cvvInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    cvvErrorText.setVisibility(View.GONE);
                    cvvInput.setBackgroundResource(R.drawable.bg_box_focused);
                }
            });

            pinView.setOnEditorActionListener((v, actionId, event) -> onPinEditorAction(v, actionId, event));

            cvvInput.setOnEditorActionListener((v, actionId, event) -> onCvvEditorAction(v, actionId, event));

            cvvInput.setOnFocusChangeListener((v, hasFocus) -> onCvvFocusChange(v, hasFocus));

            pinView.setOnFocusChangeListener((v, hasFocus) -> onPinFocusChange(v, hasFocus));
        }

        // Amount display: products with wallet data show the preformatted amount string, and other
        // products build currency plus amount. Bill payments in the wallet layout show the amount
        // in the description row instead.
        if (product.hasMasterpassData()) {
            if (product.getAmountString() == null) {
                amount.setVisibility(View.GONE);
            } else if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_your_bills))) {
                    tvShortDescPrefix.setText(getString(R.string.amount_prefix));
                    tvShortDesc.setText((product.getAmountString().replaceAll("\\s+", "")));
                } else {
                    amount.setText(product.getAmountString());
                }
            } else {
                amount.setText(product.getAmountString());
            }
        } else {
            if (product.isRequestPartialPayment()) {
                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    tvShortDescPrefix.setText(getString(R.string.amount_prefix));
                    tvShortDesc.setText(product.getCurrency() + product.getAmount());
                } else {
                    amount.setText(product.getCurrency() + " " + product.getAmount());
                }
            } else {
                if (product.getAmountString() != null) {
                    if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_your_bills))) {
                            tvShortDescPrefix.setText(getString(R.string.amount_prefix));
                            tvShortDesc.setText(product.getCurrency() + product.getAmount());
                        } else {
                            amount.setText(product.getAmountString());
                        }
                    } else {
                        amount.setText(product.getAmountString());
                    }
                } else {
                    amount.setText(product.getCurrency() + " " + product.getAmount());
                }
            }
            // The tip is added with BigDecimal, so 100.00 plus 5.50 gives exactly 105.50. The
            // product amount is overwritten with that total, which submitPin later sends and
            // ReceiptPollTask shows through tipTotal; getAmount must be a decimal string here, or
            // the constructor throws.
            if (product.isRequestTip()) {
                BigDecimal orig = new BigDecimal(product.getAmount());
                tipTotal = orig.add(product.getTipAmount());
                product.setAmount(tipTotal.toString());
                amount.setText(product.getCurrency() + " " + tipTotal);
                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    tvShortDesc.setText(tipTotal.toString());
                }
            }
        }

        // Auth mode choice: without wallet data, the card's pay channel decides, or PIN is always
        // used when the onlyAMT resource is YES. With wallet data, products that are not on-us ask
        // for the profile password, and on-us products use the pay channel again.
        if (!product.hasMasterpassData()) {

            passwordRow.setVisibility(View.GONE);

            if ("YES".equalsIgnoreCase(getString(R.string.onlyAMT))) {
                authMode = 0;
                setupPinEntry(titleHeading, hint, cvvRow, pinRow, savedCvv);
            } else if (cardInfo.method == PaymentProto.Payment.PayChannel.AMT) {
                authMode = 0;
                setupPinEntry(titleHeading, hint, cvvRow, pinRow, savedCvv);
            } else if (cardInfo.method == PaymentProto.Payment.PayChannel.SECURE_CODE) {
                authMode = 1;
                pinRow.setVisibility(View.GONE);
                proceedButton.setEnabled(true);
                hint.setVisibility(View.GONE);

                // Secure-code cards show the screen only when a CVV must be typed; otherwise the
                // input layout is hidden, submitPin runs at once, and onCreate returns.
                if (cardInfo.needCvv && savedCvv.equals("")) {
                    titleHeading.setText(getString(R.string.please_enter_bank_card_cvv));
                    cvvInput.requestFocus();
                } else {
                    pinRequestLayout.setVisibility(View.GONE);
                    submitPin();
                    return;
                }
            } else if (cardInfo.method == PaymentProto.Payment.PayChannel.CNP) {
                // Card-not-present follows the secure-code pattern, but PaymentTask sends the
                // request without the paRes or secureCodeId data.
                authMode = 3;
                pinRow.setVisibility(View.GONE);
                proceedButton.setEnabled(true);
                hint.setVisibility(View.GONE);

                if (cardInfo.needCvv && savedCvv.equals("")) {
                    titleHeading.setText(getString(R.string.please_enter_bank_card_cvv));
                    cvvInput.requestFocus();
                } else {
                    pinRequestLayout.setVisibility(View.GONE);
                    submitPin();
                    return;
                }
            }

        } else if (!product.isOnUs()) {
            // Password mode hides the PIN and CVV rows, so submitPin checks only the password
            // field.
            titleHeading.setText(getString(R.string.enter_profile_password));

            pinRow.setVisibility(View.GONE);
            proceedButton.setEnabled(true);
            hint.setVisibility(View.GONE);
            cvvRow.setVisibility(View.GONE);
            passwordRow.setVisibility(View.VISIBLE);

            authMode = 2;
            System.out.println("NON 3DS");

        } else {
            passwordRow.setVisibility(View.GONE);
            if (cardInfo.method == PaymentProto.Payment.PayChannel.AMT) {
                setupPinEntry(titleHeading, hint, cvvRow, pinRow, savedCvv);
                authMode = 0;
            } else if (cardInfo.method == PaymentProto.Payment.PayChannel.SECURE_CODE) {
                authMode = 1;
                pinRow.setVisibility(View.GONE);
                proceedButton.setEnabled(true);
                hint.setVisibility(View.GONE);

                if (cardInfo.needCvv && savedCvv.equals("")) {
                    titleHeading.setText(getString(R.string.please_enter_bank_card_cvv));
                } else {
                    pinRequestLayout.setVisibility(View.GONE);
                    submitPin();
                    return;
                }
            }
        }

        // The wallet layout takes the merchant name from preferences, except for QR payments,
        // which use the product's own name.
        String merchantNamePayload;
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))
                && !prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.qr_payment))) {
            merchantNamePayload = prefs.getString("merchantName", "");
        } else {
            merchantNamePayload = product.getMerchantName();
        }
        merchantName.setText(merchantNamePayload);

        // Voucher purchases override the header set above with voucher details from preferences;
        // the flag is cleared with apply so it does not carry over to the next payment.
        fromVoucher = prefs.getBoolean("isFromVoucher", false);
        if (fromVoucher) {
            merchantLogo.setImageResource(R.drawable.ic_voucher);
            voucherMsisdnLayout.setVisibility(View.VISIBLE);
            merchantImgCard.setCardElevation(0f);
            merchantLogo.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = merchantLogo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            merchantLogo.setLayoutParams(params);
            merchantName.setText(R.string.scan_to_pay_voucher);
            productTitle.setText(prefs.getString("voucherAmount", ""));
            tvShortDescPrefix.setText("Total:");
            tvShortDesc.setText(prefs.getString("voucherTotalAmount", "").trim());
            voucherMsisdn.setVisibility(View.VISIBLE);
            voucherMsisdn.setText(prefs.getString("voucherPurchaseMsisdn", "123456789"));

            editor.putBoolean("isFromVoucher", false);
            editor.apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            exitPinScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request code 3, the location request from onCreate, is handled; tracking starts when
     * the first result is granted, and after a denial no location is attached to the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationHelper.startLocationTracking(PinActivity.this);
            }
        }
    }

    /**
     * Proceed handler; all validation happens in submitPin.
     */
    public void pinProceed(View view) {
        submitPin();
    }

    /**
     * Shows the CVV help layout in a plain dialog.
     */
    public void showCvvHelp(View view) {
        final Dialog cvvInfoDialog = new Dialog(this);
        cvvInfoDialog.setTitle("What is a CVC/CVV");
        cvvInfoDialog.setContentView(R.layout.help_cvv);
        cvvInfoDialog.show();
    }

    /**
     * Refreshes the stored records in the background after a receipt is saved; failures are only
     * printed, and nothing happens when it finishes.
     */
    private class ReceiptInitTask extends AsyncTask<Void, String, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                CardUtils.refreshRecords();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }


    /**
     * Runs the purchase off the main thread. doInBackground stores any exception in error and
     * returns null. onPostExecute then handles a session timeout with a retry prompt and treats
     * any other null result as a failure; on success it either polls for the receipt or hands off
     * to the callback URL.
     */
    private class PaymentTask extends AsyncTask<Void, Void, PaymentResult> {
        private LoadingDialog progressDialog;
        Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only while the activity is alive, and onPostExecute checks the
            // same condition before dismissing it.
            if (AppHelper.isActivityAlive(PinActivity.this)) {
                progressDialog = new LoadingDialog(PinActivity.this);
                progressDialog.showLoading(getString(R.string.validating_with_bank), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }

        @Override
        protected PaymentResult doInBackground(Void... params) {
            try {
                PaymentResult pr = null;

                // authMode picks the session call: 0 sends the PIN, 1 sends the product's paRes
                // and secureCodeId, 2 sends the profile password and 3 sends the request alone.
                // Any other value leaves pr null.
                if (authMode == 0) {
                    pr = HomeActivity.sessionData.purchaseEncrypted(paymentRequest, pin);
                } else if (authMode == 1) {
                    Auth3DsRequest req = new Auth3DsRequest();
                    req.paRes = product.getPaRes();
                    req.secureCodeId = product.getSecureCodeId();
                    pr = HomeActivity.sessionData.purchaseWithSavedCard(paymentRequest, req);
                } else if (authMode == 2) {
                    pr = HomeActivity.sessionData.purchaseWithPassword(paymentRequest, profilePassword);
                } else if (authMode == 3) {
                    pr = HomeActivity.sessionData.purchase(paymentRequest);
                }

                transactionId = pr != null ? pr.getAmount() : 0L;
                return pr;
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentResult pr) {

            if (AppHelper.isActivityAlive(PinActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (error instanceof SessionExpiredException) {
                // An AsyncTask can run only once, so the retry is given a new PaymentTask, which
                // reuses the same paymentRequest.
                AppHelper.showRetryPrompt(PinActivity.this, new PaymentTask());
                return;
            }

            if (pr != null) {

                // An invalid password only marks the password field and leaves the screen open for
                // another try; any other non-success code shows a snackbar.
                if (pr.getStatus() == PaymentResult.ResultCode.INVALID_PASSWORD) {
                    passwordInput.setError("Invalid Password");
                    return;
                } else if (pr.getStatus() != PaymentProto.PaymentResult.ResultCode.SUCCESS) {
                    AppHelper.showSnackbar(PinActivity.this.findViewById(android.R.id.content), "Error, please try again", Snackbar.LENGTH_LONG);
                    return;
                }

                Bundle params = new Bundle();
                params.putString("QR", product.getCode());
                AppHelper.logEvent(PinActivity.this, getString(R.string.firebase_event_Purchased_Product), params);

                Log.i("MP-APP", "PinActivity: returnlUrl is: " + product.getCallbackUrl());
                // Without a callback URL, the app polls for the receipt itself and stores the
                // transaction id under skipReceiptNotify. With one, the status and id are appended
                // to the URL, the home and product dialog screens are closed along with this one,
                // and the URL opens in a browser.
                if (product.getCallbackUrl() == null) {
                    new ReceiptPollTask().execute();
                    AppHelper.saveEncryptedString(PinActivity.this, "skipReceiptNotify", "" + transactionId);
                } else {
                    try {
                        final String endPoint = AppHelper.appendStatusParams(product.getCallbackUrl(), "SUCCESS", transactionId);

                        if (HomeActivity.current != null) {
                            HomeActivity.current.finish();
                        }
                        if (ProductDialogActivity.instance != null) {
                            ProductDialogActivity.instance.finish();
                        }
                        PinActivity.this.finish();
                        openBrowserForUrl(PinActivity.this, endPoint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A null result that is not a session timeout lands here: voucher purchases go to
                // the failure screen with the product and logo, others show the error on the
                // product dialog screen, and this screen is then finished.
                try {
                    if (fromVoucher) {
                        Intent voucherIntent = new Intent(PinActivity.this, PrepaidFailedActivity.class);
                        voucherIntent.putExtra("isFromBuyVoucher", true);
                        voucherIntent.putExtra("product", product);
                        voucherIntent.putExtra("vasImageUrl", vasImageUrl);

                        startActivity(voucherIntent);
                    } else {
                        AppHelper.showSnackbar(ProductDialogActivity.instance.findViewById(android.R.id.content),
                                "Error, please try again", Snackbar.LENGTH_LONG);
                    }
                    PinActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Waits for the receipt after a successful payment, then opens a success or failure screen
     * chosen by the receipt status and the vasType preference.
     */
    private class ReceiptPollTask extends AsyncTask<Void, Void, Record> {
        private LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(PinActivity.this)) {
                progressDialog = new LoadingDialog(PinActivity.this);
                progressDialog.showLoading(getString(R.string.waiting_for_receipt), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }

        Exception error;

        @Override
        protected Record doInBackground(Void... params) {
            // With 120 retries at 500 ms after the first call, polling gives up after about 60
            // seconds plus request time and returns null.
            int count = 0;
            try {
                Record record = HomeActivity.sessionData.pollReceipt(transactionId);

                // Poll every 500 ms, at most 120 retries
                while (record == null && count < 120) {
                    count++;
                    Thread.sleep(500);
                    record = HomeActivity.sessionData.pollReceipt(transactionId);
                }
                return record;
            } catch (SessionExpiredException | ApiException | ServerException | NetworkException e) {
                error = e;
            } catch (InterruptedException e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Record record) {
            if (AppHelper.isActivityAlive(PinActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(PinActivity.this, new ReceiptPollTask());
                return;
            }

            // The product dialog screen is closed on every outcome except a session timeout.
            if (ProductDialogActivity.instance != null) {
                ProductDialogActivity.instance.finish();
            }

            if (record != null) {
                // The record is converted and saved locally before navigation, and its receiptId
                // is passed to the next screen.
                Receipt receipt = CardUtils.toRecord(record, true);
                CardUtils.saveRecord(receipt);

                new ReceiptInitTask().execute();


                // The status is compared ignoring case; any value other than SUCCESS takes the
                // failure path.
                if ("SUCCESS".equalsIgnoreCase(receipt.getStatus())) {
                    Intent intent;
                    if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.buy_airtime_data))) {
                            intent = new Intent(PinActivity.this, PrepaidSuccessActivity.class);
                        } else if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_with_card))) {
                            intent = new Intent(PinActivity.this, BuyVoucherSuccessActivity.class);
                        } else {
                            intent = new Intent(PinActivity.this, PayBillsSuccessActivity.class);
                        }
                        intent.putExtra("product", product);
                        intent.putExtra("vasImageUrl", vasImageUrl);
                    } else {
                        intent = new Intent(PinActivity.this, SonicActivity.class);
                    }

                    intent.putExtra("merchant", product.getMerchantName());
                    String amountValue;
                    // With a tip, the success screen shows the total computed in onCreate, for
                    // example 105.50 for 100.00 plus 5.50.
                    if (product.isRequestTip()) {
                        amountValue = "" + product.getCurrency() + " " + tipTotal;
                    } else {
                        amountValue = product.getCurrency() + " " + product.getAmount();
                    }

                    intent.putExtra("amount", amountValue);
                    intent.putExtra("cardType", cardInfo.cardType);
                    intent.putExtra("receiptId", receipt.getReceiptId());
                    startActivity(intent);
                } else {
                    Intent intent;
                    if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.buy_airtime_data))) {
                            intent = new Intent(PinActivity.this, PrepaidFailedActivity.class);
                        } else if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_with_card))) {
                            intent = new Intent(PinActivity.this, PrepaidFailedActivity.class);
                            intent.putExtra("isFromBuyVoucher", true);
                        } else {
                            intent = new Intent(PinActivity.this, PayBillsFailedActivity.class);
                        }
                        intent.putExtra("product", product);
                        intent.putExtra("vasImageUrl", vasImageUrl);
                    } else {
                        intent = new Intent(PinActivity.this, ReceiptActivity.class);
                    }

                    intent.putExtra("receiptId", receipt.getReceiptId());
                    startActivity(intent);
                }
                PinActivity.this.finish();
            } else {
                try {
                    AppHelper.showSnackbar(PinActivity.this.findViewById(android.R.id.content),
                            getString(R.string.timeout_waiting_for_receipt), Snackbar.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every path that gets this far finishes the screen, including the timeout snackbar
            // case.
            PinActivity.this.finish();
        }
    }
}
