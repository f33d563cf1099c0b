/*
 * Collects the card PIN, CVV or profile password that a payment needs in a non-cancelable dialog,
 * then pays and waits for the receipt. onCreate picks an authMode from the product's data and the
 * default card's pay channel, and shows only the matching input rows. submitPayment checks the
 * input, fills the shared paymentRequest and starts SubmitPaymentTask. A successful payment either
 * hands the transaction id straight back to a mobile App2App caller or starts PollReceiptTask,
 * which saves the receipt and then finishes, returns the result or shows the receipt. The fields
 * pin, password, transactionId and loadingDialog are written by one step and read by the next, so
 * this order must hold.
 */
package com.dravalor.masterpasslibrary;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import java.math.BigDecimal;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LocationHelper;
import app.model.Card;
import app.model.Receipt;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.payment.model.Auth3DsRequest;
import app.payment.model.CardPaymentRequest;
import app.proto.PaymentProto;
import app.storage.CardDatabase;

public class PinDialogActivity extends AppCompatActivity {
    private ResponseBean product;
    /**
     * The PIN dialog built at the end of onCreate and dismissed by the payment tasks; it stays
     * null when onCreate submits a SECURE_CODE payment and returns early.
     */
    private AlertDialog dialog;
    private CardPaymentRequest paymentRequest;
    /**
     * Set from the payment result in SubmitPaymentTask, then used as the id for receipt polling
     * and for App2App results.
     */
    private Long transactionId;
    private Card card;
    /**
     * pin and password are copied from their inputs by submitPayment only after the length checks
     * pass, then read on the background thread by SubmitPaymentTask.
     */
    private String pin;
    private String password;

    private EditText pinInput;
    private EditText cvvInput;
    private EditText passwordInput;
    private AlertDialog loadingDialog;

    /**
     * Chosen in onCreate and read by submitPayment and SubmitPaymentTask; it keeps the int default
     * 0 when the card's method matches none of the branches.
     */
    private int authMode;
    private View contentView;

    // 0 -> PinAuth, 1 - 3DS, 2 - Password, 3 CNP Enhanced pin dialog

    public PinDialogActivity() {
        // One request per activity: submitPayment sets its fields and retries reuse the same
        // object, so values from an earlier attempt stay unless they are overwritten.
        paymentRequest = new CardPaymentRequest();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API 25 and below the override configuration is dropped without calling super, so the
        // activity keeps its base configuration.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

       @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Location is optional: with the permission it is tracked now; otherwise request code 3 is
        // asked for and onRequestPermissionsResult starts tracking on grant.
        int gpsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(gpsPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 3);
        } else {
            LocationHelper.startLocationTracking(this);
        }
        // The product passed by the caller decides the auth mode, the amount shown and the request
        // fields, so it must be in the "product" extra.
        product = (ResponseBean) getIntent().getExtras().get("product");
        // Initialises app state when the shared gateway or HomeActivity.sessionData is missing,
        // since both payment tasks call through sessionData.
        if(AppHelper.gateway == null || HomeActivity.sessionData == null){
            AppHelper.initApp(this);
        }

        card = CardDatabase.getDefaultCard();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        contentView = inflater.inflate(R.layout.activity_pin_dialog, (ViewGroup) this.getCurrentFocus());
        builder.setView(contentView);

        Button cancelButton = (Button) contentView.findViewById(R.id.cancel_btn);
        Button submitButton = (Button) contentView.findViewById(R.id.submit_btn);
        TextView merchantName = (TextView) contentView.findViewById(R.id.merchantName);
        merchantName.setText(product.getMerchantName());
        TextView amountText = (TextView) contentView.findViewById(R.id.amount);
        TextView txtCardHint = (TextView) contentView.findViewById(R.id.txtCardHint);
        this.passwordInput = (EditText) contentView.findViewById(R.id.password_input);
        this.pinInput = (EditText) contentView.findViewById(R.id.pin_input);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
        TextView txtTitle = (TextView) contentView.findViewById(R.id.pinScreenTitle);
        LinearLayout layoutCvv = (LinearLayout) contentView.findViewById(R.id.cvvRow);
        LinearLayout layoutPin = (LinearLayout) contentView.findViewById(R.id.layout_pin_row_dialog);
        LinearLayout layoutPassword = (LinearLayout) contentView.findViewById(R.id.passwordRow);
        this.cvvInput = (EditText) contentView.findViewById(R.id.edtCvv);
        // The default card must exist here, since every branch below reads from card.
        String maskedText = this.getString(R.string.cand_hint_text) + " " + card.cardHint;

        txtCardHint.setText(maskedText);
        String cvvKey = AppHelper.buildCvvKey(card.cardId);
        // A CVV saved for this card is prefilled into cvvInput. A non-empty saved value hides the
        // CVV row in every branch below, yet submitPayment still reads and sends it from the
        // hidden field.
        String savedCvv = AppHelper.getSecureValue(this,cvvKey);

        if (!savedCvv.equals("")) {
            cvvInput.setText(savedCvv);
        }
        AppHelper.isCardAccepted(card,product.getAcceptedCards(),product.getAcceptedPayments());
        // The card's channel is forced to AMT, and so to PIN entry, when the string resource flag
        // is YES and both the card issuer and the product acquirer equal the same fixed value,
        // ignoring case.
        if("YES".equalsIgnoreCase(this.getString(R.string.capitecToCapitec)) && card.issuer != null && product.getAcquirer() != null &&
            "CAPITEC".equalsIgnoreCase(card.issuer) && "CAPITEC".equalsIgnoreCase(product.getAcquirer())) {
            card.method = PaymentProto.Payment.PayChannel.AMT;
        }
        // Products with hasMasterpassData() split on isOnUs(): on-us products go by the card's
        // channel, others use profile password mode 2; products without that data always go by the
        // card's channel.
        if(product.hasMasterpassData()) {
            if (product.isOnUs()) {
                layoutPassword.setVisibility(View.GONE);
                if(card.method == PaymentProto.Payment.PayChannel.AMT) {
                    authMode = 0;
                    if (card.needCvv && savedCvv.equals("") ) {
                        // Moves focus to the PIN field once the CVV reaches full length: 4
                        // characters for amex, 3 for any other type. For example, the third digit
                        // on a non-amex card jumps to the PIN, while a fourth does not, since only
                        // exact lengths match.
                        cvvInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                boolean validation = false;
                                if (card.cardType.equalsIgnoreCase("amex")) {
                                    if (cvvInput.getText().length() == 4) {
                                        validation = true;
                                    }
                                } else {
                                    if (cvvInput.getText().length() == 3) {
                                        validation = true;
                                    }
                                }
                                if (validation) {
                                    pinInput.requestFocus();
                                }
                            }
                        });
                        layoutCvv.setVisibility(View.VISIBLE);
                        txtTitle.setText(this.getString(R.string.enter_pin_cvv_title));
                    } else {
                        layoutCvv.setVisibility(View.GONE);
                        txtTitle.setText(this.getString(R.string.enter_pin_title));
                    }
                } else if (card.method == PaymentProto.Payment.PayChannel.SECURE_CODE) {
                    // 3DS mode needs no PIN. When no CVV must be typed, the payment goes out at
                    // once and onCreate returns before the dialog is built, so only the loading
                    // dialog appears.
                    authMode = 1;

                    layoutPin.setVisibility(View.GONE);
                    if (card.needCvv &&  savedCvv.equals("")) {
                        layoutCvv.setVisibility(View.VISIBLE);
                        txtTitle.setText(this.getString(R.string.please_enter_bank_card_cvv));
                    } else {
                        layoutCvv.setVisibility(View.GONE);
                        submitPayment();
                        return;
                    }
                } else if(card.method == PaymentProto.Payment.PayChannel.CNP) {
                    // CNP mode also hides the PIN row and asks at most for the CVV, using the same
                    // 4-or-3 length rule in its watcher.
                    authMode = 3;
                    layoutPin.setVisibility(View.GONE);
                    txtTitle.setText(this.getString(R.string.please_enter_bank_card_cvv));
                    if (card.needCvv && savedCvv.equals("")) {
                        cvvInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                boolean validation = false;
                                if (card.cardType.equalsIgnoreCase("amex")) {
                                    if (cvvInput.getText().length() == 4) {
                                        validation = true;
                                    }
                                } else {
                                    if (cvvInput.getText().length() == 3) {
                                        validation = true;
                                    }
                                }
                                if (validation) {
                                    pinInput.requestFocus();
                                }
                            }
                        });
                        layoutCvv.setVisibility(View.VISIBLE);
                    } else {
                        layoutCvv.setVisibility(View.GONE);
                        // Unlike the 3DS branch, there is no return here, so the dialog is still
                        // built and shown while the payment task runs.
                        submitPayment();
                    }
                }
            } else {
                // Password mode hides the card inputs; submitPayment then skips the CVV check and
                // requires at least 6 characters.
                txtTitle.setText("ENTER PROFILE PASSWORD");
                layoutPin.setVisibility(View.GONE);
                layoutCvv.setVisibility(View.GONE);
                layoutPassword.setVisibility(View.VISIBLE);
                authMode = 2;
                System.out.println("NON 3DS");
            }
        } else {
            // Same channel choice as the on-us branch, plus an initial focus on the first field
            // the user must fill.
            layoutPassword.setVisibility(View.GONE);
            if(card.method == PaymentProto.Payment.PayChannel.AMT) {
                authMode = 0;
                if (card.needCvv && savedCvv.equals("")) {
                    cvvInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            boolean validation = false;
                            if (card.cardType.equalsIgnoreCase("amex")) {
                                if (cvvInput.getText().length() == 4) {
                                    validation = true;
                                }
                            } else {
                                if (cvvInput.getText().length() == 3) {
                                    validation = true;
                                }
                            }
                            if (validation) {
                                pinInput.requestFocus();
                            }
                        }
                    });
                    layoutCvv.setVisibility(View.VISIBLE);
                    txtTitle.setText(this.getString(R.string.enter_pin_cvv_title));
                    cvvInput.requestFocus();
                } else {
                    layoutCvv.setVisibility(View.GONE);
                    txtTitle.setText(this.getString(R.string.enter_pin_title));
                    pinInput.requestFocus();
                }
            } else if (card.method == PaymentProto.Payment.PayChannel.SECURE_CODE) {
                authMode = 1;
                layoutPin.setVisibility(View.GONE);
                if (card.needCvv &&  savedCvv.equals("")) {
                    layoutCvv.setVisibility(View.VISIBLE);
                    txtTitle.setText(this.getString(R.string.please_enter_bank_card_cvv));
                    cvvInput.requestFocus();
                } else { layoutCvv.setVisibility(View.GONE);
                    submitPayment();
                    return;
                }
            }  else if(card.method == PaymentProto.Payment.PayChannel.CNP) {
                authMode = 3;
                layoutPin.setVisibility(View.GONE);
                txtTitle.setText(this.getString(R.string.please_enter_bank_card_cvv));
                if (card.needCvv && savedCvv.equals("")) {
                    cvvInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            boolean validation = false;
                            if (card.cardType.equalsIgnoreCase("amex")) {
                                if (cvvInput.getText().length() == 4) {
                                    validation = true;
                                }
                            } else {
                                if (cvvInput.getText().length() == 3) {
                                    validation = true;
                                }
                            }
                            if (validation) {
                                pinInput.requestFocus();
                            }
                        }
                    });
                    layoutCvv.setVisibility(View.VISIBLE);
                } else {
                    layoutCvv.setVisibility(View.GONE);
                    submitPayment();
                }
            }
        }




        // With such data, a null amount string hides the amount. Otherwise a partial payment
        // always shows currency plus raw amount, even when a formatted string exists.
        if(product.hasMasterpassData()) {
            if(product.getAmountString() == null) {
                amountText.setVisibility(View.GONE);
            } else {
                amountText.setText(product.getAmountString());
            }
        } else {
            if(product.isRequestPartialPayment()) {
                amountText.setText(product.getCurrency() + " " + product.getAmount());
            } else if (product.getAmountString() != null) {
                amountText.setText(product.getAmountString());
            } else {
                amountText.setText(product.getCurrency() + " " + product.getAmount());
            }

            if(product.isRequestTip()) {
                // The tip is folded into the product's amount, which submitPayment later sends.
                // For example, amount "100.00" with tip 15.50 gives "115.50" here, and the tip is
                // also sent on its own as tipAmount.
                BigDecimal total = new BigDecimal(product.getAmount()).add(product.getTipAmount());
                product.setAmount(total.toString());
                amountText.setText(product.getCurrency() + " " + total);
            }
        }

        // Cancel reopens ProductDialogActivity with the same product and closes this screen,
        // rather than passing back a result.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(PinDialogActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.getCellLocation(PinDialogActivity.this);
                }
                dialog.dismiss();
                Intent i = new Intent(PinDialogActivity.this, ProductDialogActivity.class);
                i.putExtra("product", product);
                startActivity(i);
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();

            }
        });

        // Created and shown only after every row is configured; being non-cancelable, it closes
        // only through its buttons or the payment tasks.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Validates the fields for the current authMode and returns early, with an error on the first
     * failing field. Otherwise it copies product and card data into paymentRequest and starts a
     * new SubmitPaymentTask. It is called from the submit button, and directly from onCreate when
     * nothing needs typing.
     */
    private void submitPayment() {
        // The CVV is validated and copied into the request for modes 0, 1 and 3.
        if(authMode == 0 || authMode == 1 || authMode == 3) {
            // A wrong-length CVV stops submission with the amex or non-amex error; a correct one,
            // including a prefilled saved CVV in a hidden row, goes into the request.
            if(card.needCvv) {
                boolean validation = false;
                if (card.cardType.equalsIgnoreCase("amex")) {
                    if (cvvInput.getText().length() == 4) {
                        validation = true;
                    }
                } else {
                    if (cvvInput.getText().length() == 3) {
                        validation = true;
                    }
                }
                if (!validation) {
                    if (card.cardType.equalsIgnoreCase("amex")) {
                        cvvInput.setError(this.getString(R.string.cvv_length_amex_error));
                    } else {
                        cvvInput.setError(this.getString(R.string.cvv_length_non_amex_error));
                    }
                    cvvInput.requestFocus();
                    return;
                } else {
                    paymentRequest.cvv = cvvInput.getText().toString();
                }
            }
        }
        // Mode 0 needs a PIN of at least 4 digits and mode 2 a password of at least 6 characters;
        // modes 1 and 3 need neither.
        if(authMode == 0) {
            if (pinInput.getText().length() < 4) {
                pinInput.setError(this.getString(R.string.min_pin_length));
                pinInput.requestFocus();
                return;
            } else {
                pin = pinInput.getText().toString();
            }
        } else if (authMode == 2) {
            if(passwordInput.getText().length() < 6) {
                passwordInput.setError("Min Length 6 characters");
                passwordInput.requestFocus();
                return;
            } else {
                password = passwordInput.getText().toString();
            }
        }

        paymentRequest.code = product.getCode();
        // The location is attached only while the permission is granted; otherwise this field is
        // not set here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            paymentRequest.location = LocationHelper.getCellLocation(this);
        }
        paymentRequest.cardId = card.cardId;
        // Billing and shipping are added only when the product requests them, taken from stored
        // configuration entries.
        if(product.isRequestBilling()) {
            paymentRequest.billing = CardDatabase.getConfigValue(3);
        }
        if(product.isRequestShipping()) {
            paymentRequest.shipping = CardDatabase.getConfigValue(4);
        }
        if(product.getExtraReferenceName() != null || product.getExtraInput() != null) {
            paymentRequest.extraReference = product.getExtraReferenceValue();
        }
        // The raw amount is sent only when there is no formatted amount string or a partial
        // payment was requested. For a tipped product it already includes the tip added in
        // onCreate.
        if(product.getAmountString() == null) {
            paymentRequest.amount = product.getAmount();
        }
        if(product.isRequestPartialPayment() || product.getAmountString() == null) {
            paymentRequest.amount = product.getAmount();
        }
        if(product.isRequestTip()) {
            paymentRequest.tipAmount = "" + product.getTipAmount();
        }
        // A fresh task is created each time, because an AsyncTask instance can run only once.
        new SubmitPaymentTask().execute();
    }

    /**
     * Shows a stored receipt as HTML, looked up by the record id it was stored under.
     */
    private void showReceipt(long receiptId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setCancelable(false);
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_receipt, (ViewGroup) this.getCurrentFocus());
        builder.setView(contentView);

        WebView webview = (WebView) contentView.findViewById(R.id.dialogWebview);
        Receipt receipt = CardDatabase.getReceipt(receiptId);
        webview.loadData(receipt.getBody(), "text/html", "UTF-8");

        builder.setPositiveButton(PinDialogActivity.this.getString(R.string.proceed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs the payment call chosen by authMode off the UI thread, then reacts on the UI thread: a
     * retry prompt on session expiry, an error on an invalid password, an App2App handoff or
     * receipt polling on success, and a snackbar otherwise.
     */
    private class SubmitPaymentTask extends AsyncTask<Void, Void, PaymentProto.PaymentResult> {
        /**
         * Holds the caught exception for onPostExecute, which otherwise sees only a null result.
         */
        Exception error;

        @Override
        protected PaymentProto.PaymentResult doInBackground(Void... params) {
            try {
                PaymentProto.PaymentResult rsp = null;
                if(authMode == 0) {
                    rsp = HomeActivity.sessionData.purchaseEncrypted(paymentRequest, pin);
                } else if (authMode == 1) {
                    Auth3DsRequest secure = new Auth3DsRequest();
                    secure.paRes = product.getPaRes();
                    secure.secureCodeId = product.getSecureCodeId();
                    rsp = HomeActivity.sessionData.purchaseWithSavedCard(paymentRequest, secure);
                } else if(authMode == 2) {
                    rsp = HomeActivity.sessionData.purchaseWithPassword(paymentRequest, password);
                }
                else if(authMode == 3) {
                    rsp = HomeActivity.sessionData.purchase(paymentRequest);
                }
                // The result's getAmount() value is kept as transactionId, the id later polled and
                // passed to App2App callers.
                transactionId = rsp.getAmount();
                return rsp;
            } catch (SessionExpiredException e) {
                error = e;
            } catch (NetworkException e) {
                error = e;
            } catch (ServerException e) {
                error = e;
            } catch (ApiException e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.PaymentResult result) {
            if(loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Session expiry offers a retry with a new task; paymentRequest, pin and password
            // still hold the last values, so the retry resends them.
            if(error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(PinDialogActivity.this, new SubmitPaymentTask());
                return;
            }
            // A wrong password leaves the dialog open with an error, so the user can submit again.
            if(result != null && result.getStatus() == PaymentProto.PaymentResult.ResultCode.INVALID_PASSWORD) {
                passwordInput.setError("Invalid Password");
                return;
            }
            if(result != null && result.getStatus() == PaymentProto.PaymentResult.ResultCode.SUCCESS) {
                Bundle bundle = new Bundle();
                bundle.putString("QR", product.getCode());
                bundle.putString("App2App", "true");
                AppHelper.logEvent(PinDialogActivity.this,getString(R.string.firebase_event_Purchased_Product), bundle);


                // A mobile App2App flow with a usable return URL gets the transaction id right
                // away and skips receipt polling. With an "INVALID" return URL, the id is saved
                // under "skipReceiptNotify" and polling goes on.
                if(App2AppActivity.current != null && App2AppActivity.current.mobileFlow) {
                    if(!"INVALID".equalsIgnoreCase(App2AppActivity.returnUrl)) {
                        App2AppActivity.current.finishWithResult(false,false, transactionId);
                        if(ProductDialogActivity.instance != null) {
                            ProductDialogActivity.instance.finish();
                        }
                        if(dialog != null && dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        finish();
                        return;
                    } else {
                        AppHelper.saveEncryptedString(PinDialogActivity.this, "skipReceiptNotify", transactionId + "");
                    }
                }
                new PollReceiptTask().execute();
            } else {
                try {
                    AppHelper.showSnackbar(contentView.findViewById(R.id.main_content2), "Error, please try again", Snackbar.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The loading dialog is stored in the shared field, so whichever task finishes next can
         * dismiss it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialog.Builder builder = new AlertDialog.Builder(PinDialogActivity.this, R.style.AppCompatAlertDialogStyle);
            builder.setView(R.layout.loading_dialog);
            builder.setTitle(PinDialogActivity.this.getString(R.string.validating_with_bank));
            builder.setCancelable(false);
            loadingDialog = builder.create();
            loadingDialog.show();
        }
    }

    /**
     * Polls the session for the receipt of transactionId, saves it, closes the product and PIN
     * dialogs, and then finishes, returns the result or shows the receipt.
     */
    private class PollReceiptTask extends AsyncTask<Void, Void, PaymentProto.Record> {
        Exception error;

        @Override
        protected PaymentProto.Record doInBackground(Void... params) {
            try {
                PaymentProto.Record rsp = null;
                // Polls until a receipt arrives, with up to 120 waits of half a second
                for(int attempt = 0; ; attempt++) {
                    // The first poll is immediate and attempt is checked after each poll. A
                    // receipt that never arrives therefore costs 121 calls and 120 sleeps, about
                    // 60 seconds, before null is returned.
                    rsp = HomeActivity.sessionData.pollReceipt(transactionId);
                    if(rsp != null || attempt >= 120) {
                        break;
                    }
                    Thread.sleep(500);
                }
                return rsp;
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
        protected void onPostExecute(PaymentProto.Record result) {
            // Dialogs are touched only while the activity is alive, since up to a minute of
            // polling may pass first.
            if(AppHelper.isActivityAlive(PinDialogActivity.this)) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if(error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(PinDialogActivity.this, new PollReceiptTask());
                return;
            }
            // A null result, from a timeout or an error other than session expiry, saves nothing
            // but still closes the screens below.
            if(result != null) {
                Receipt receipt = CardUtils.toRecord(result, true);
                CardUtils.saveRecord(receipt);
            }
            if(ProductDialogActivity.instance != null) {
                ProductDialogActivity.instance.finish();
            }
            if(dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A parsed App2App caller always receives the result, as failed when the receipt is not
            // a success. The receipt is shown in place only for the mobile flow with an "INVALID"
            // return URL; finish() then happens when the receipt's proceed button is pressed.
            if(App2AppActivity.current != null && App2AppActivity.current.parsed) {
                // The failed flag is true only for a non-null receipt whose status is not
                // "SUCCESS", so a null result is passed as not failed.
                App2AppActivity.current.finishWithResult(false, result != null && !"SUCCESS".equalsIgnoreCase(result.getStatus()), transactionId);
                if(result != null && App2AppActivity.current.mobileFlow && "INVALID".equalsIgnoreCase(App2AppActivity.returnUrl)) {
                    showReceipt(result.getId());
                    return;
                }
            }
            // Every path that does not show the receipt ends the activity here.
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(AppHelper.isActivityAlive(PinDialogActivity.this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PinDialogActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setView(R.layout.loading_dialog);
                builder.setTitle(PinDialogActivity.this.getString(R.string.waiting_for_receipt));
                builder.setCancelable(false);
                loadingDialog = builder.create();
                loadingDialog.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 matches the request made in onCreate. If it is denied, tracking never starts, and
        // submitPayment leaves out the location because it checks the permission again.
        if(requestCode == 3) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationHelper.startLocationTracking(this);
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it shows a simple dialog with the CVV help
     * layout and uses no other state.
     */
    public void showCvvHelp(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("What is a CVC/CVV");
        dialog.setContentView(R.layout.help_cvv);
        dialog.show();
    }
}
