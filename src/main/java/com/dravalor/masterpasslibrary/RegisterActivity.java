/*
 * Registers a phone number in two steps. First the user picks a country dial code, enters a number
 * and accepts the terms. A reCAPTCHA token is fetched, and a background task asks the session
 * backend to send a one-time SMS code, wiping locally stored cards, receipts, card images and the
 * session cache once the call returns. On success the screen swaps from the number layout to the
 * code layout, and the SMS Retriever and a receiver are started so an arriving message can fill
 * the code field and trigger validation; only the resend path also starts a countdown. Validating
 * the five-character code either hands off to App2AppActivity with the launch extras saved in
 * onCreate, or shows a loading dialog and calls AppHelper.initialize. Nearly every step branches
 * on whether the wallet_id resource equals one fixed id, which selects a PIN view, a toggle
 * instead of a checkbox, and inline error text instead of field errors.
 */
package com.dravalor.masterpasslibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import app.ui.adapters.CountrySpinnerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.AppHelper;
import app.core.LoadingDialog;
import app.payment.error.SessionExpiredException;
import app.model.Country;
import payment.PaymentGateway;
import app.proto.PaymentProto;
import sms.SmsReceiver;
import app.storage.CardDatabase;
import app.storage.SessionCache;

import com.chaos.view.PinView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravalor.capitec.masterpass.R;

/**
 * Implements the Google API client callbacks so the activity can be passed to
 * addConnectionCallbacks and enableAutoManage; those callbacks are empty. SmsReceiver.Listener
 * lets the receiver deliver a code through onSmsCodeReceived.
 */
public class RegisterActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SmsReceiver.Listener {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Set to this in onCreate. The request tasks use it to attach and register the SMS receiver,
     * and ValidateCodeTask passes it to AppHelper.initialize; being static, it refers to the most
     * recently created activity.
     */
    private static RegisterActivity instance;
    private Spinner countrySpinner;
    private EditText countryCodeEditText;
    private EditText msisdnEditText;
    private EditText smsCodeEditText;
    private PinView pinSmsCodeEditText;
    private TextView sendToText;

    private GoogleApiClient googleApiClient;
    private CountDownTimer resendTimer;
    private TextView smsSentText;
    private TextView resendText;
    private LoadingDialog progressDialog;
    private Button requestSmsButton;
    private Button validateSmsCodeButton;
    private LinearLayout sendMsisdnLayout;
    private LinearLayout enterCodeLayout;
    private LinearLayout editTextBackground;
    private TextView phoneNoError;
    private TextView smsCodeError;
    private ImageButton clearNumberButton;
    /**
     * Created with the activity and reused by both request tasks, which attach this activity as
     * its listener before registering it for SMS_RETRIEVED_ACTION.
     */
    private SmsReceiver smsReceiver = new SmsReceiver();
    /**
     * Read from the "app2app" intent extra. When true, code, data and action hold extras that are
     * forwarded to App2AppActivity after a successful validation, and back or cancel also finish
     * that activity with a result.
     */
    private boolean app2AppLaunch = false;
    private String code;
    private Uri data;
    private String action;
    private CheckBox termsCheckBox;
    private RecaptchaTasksClient recaptchaClient;
    private ImageView registerImage;
    private ToggleButton termsToggle;
    /**
     * Copied from the visible code field by validateSmsCode just before ValidateCodeTask runs,
     * because the background thread reads this field and not the view.
     */
    private String smsCode;
    private String recaptchaToken;
    /**
     * Dial code followed by the number with leading zeros and any repeated dial code removed. The
     * submit methods build it and both request tasks read it in the background.
     */
    private String phoneNumber;

    /**
     * Tracks focus of the number field in the toggle layout, which lets the request button enable
     * as soon as the field is focused, even while it is still empty.
     */
    private boolean phoneFocused = false;
    /**
     * Makes onSmsCodeReceived act only on the first delivered code; resendCode clears it so the
     * next SMS is accepted again.
     */
    private boolean smsHandled = false;
    /**
     * Milliseconds left on the resend countdown, updated on each tick and zeroed on finish.
     * startResendTimer counts down from its current value, so resendCode sets it back to 60000
     * first.
     */
    private long resendMillisLeft = 60000;

    /**
     * Runs only once the reCAPTCHA client from initRecaptcha has arrived; before that a tap does
     * nothing and shows no message. A true resend is the resend path (RequestOtpTask), and false is
     * the first submission (RequestPhoneTask). The token is stored in a field because the
     * background task reads it.
     */
    private void startRegistration(boolean resend) {
        if (recaptchaClient != null) {
            // Listeners registered with this activity are removed when it stops, so a token
            // arriving after that starts no task.
            recaptchaClient.executeTask(RecaptchaAction.LOGIN)
                    .addOnSuccessListener(this, new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String recaptchaToken) {
                            RegisterActivity.this.recaptchaToken = recaptchaToken;
                            if (resend)
                                new RequestOtpTask().execute();
                            else
                                new RequestPhoneTask().execute();
                        }
                    })
                    .addOnFailureListener(this, e -> onLoginFailure(e));
        }
    }

    /**
     * Performs the default back behaviour first; for an app-to-app launch it then also ends the
     * waiting App2AppActivity through finishWithResult(true, false, null).
     */
    private void handleBackPress() {
        super.onBackPressed();
        if (app2AppLaunch) {
            if (App2AppActivity.current != null)
                App2AppActivity.current.finishWithResult(true, false, null);
        }
    }

    /**
     * Called once from onCreate. A failure only shows a retry toast and leaves recaptchaClient
     * null for the rest of the activity's life.
     */
    private void initRecaptcha() {
        Recaptcha.getTasksClient(getApplication(), getString(R.string.captcha_key))
                .addOnSuccessListener(this, new OnSuccessListener<RecaptchaTasksClient>() {
                    @Override
                    public void onSuccess(RecaptchaTasksClient recaptchaTasksClient) {
                        recaptchaClient = recaptchaTasksClient;
                    }
                })
                .addOnFailureListener(this, e -> onRecaptchaInitFailure(e));
    }

    /**
     * A failed token fetch starts no request task and does not log the exception, so the user has
     * to tap again.
     */
    private void onLoginFailure(Exception e) {
        Toast.makeText(getApplicationContext(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
    }

    private void onRecaptchaInitFailure(Exception e) {
        Toast.makeText(getApplicationContext(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
    }

    private void onResendClicked(View view) {
        resendCode(view);
    }

    /**
     * Enables the request button when the toggle is checked and the number field is either focused
     * or non-empty. For example, checking the toggle while the field is unfocused and empty leaves
     * the button disabled.
     */
    private void onTermsToggled(CompoundButton compoundButton, boolean checked) {
        if ((checked && phoneFocused) || (checked && this.msisdnEditText.getText().toString().length() > 0)) {
            requestSmsButton.setEnabled(true);
        } else {
            requestSmsButton.setEnabled(false);
        }
    }

    /**
     * On gaining focus, phoneFocused is set before the enable check, so a checked toggle always
     * enables the button here, and the clear button appears only when there is text. Losing focus
     * hides the clear button and restores the normal background, but leaves the button's enabled
     * state as it was.
     */
    private void onPhoneFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            phoneFocused = true;
            if ((termsToggle.isChecked() && phoneFocused) || (termsToggle.isChecked() && this.msisdnEditText.getText().toString().length() > 0)) {
                requestSmsButton.setEnabled(true);
            }
            if (this.msisdnEditText.getText().toString().length() > 0) {
                clearNumberButton.setVisibility(View.VISIBLE);
            }
            // The hint is cleared on focus and is not restored on blur here.
            this.msisdnEditText.setHint("");

            editTextBackground.setBackgroundResource(R.drawable.bg_box_focused);
        } else {
            phoneFocused = false;
            clearNumberButton.setVisibility(View.GONE);
            editTextBackground.setBackgroundResource(R.drawable.bg_box_normal);
        }
    }

    /**
     * On focus, clears the PIN hint, opens the soft keyboard and enables validation. The line
     * stays error-coloured until the text watcher sees exactly five characters.
     */
    private void onSmsFocusChanged(PinView pinView, View view, boolean hasFocus) {
        if (hasFocus) {
            pinView.setHint("");
            InputMethodManager imm = (InputMethodManager) pinView.getContext()
                    .getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
            pinView.setLineColor(ResourcesCompat.getColor(getResources(), R.color.errorColor, getTheme()));
            validateSmsCodeButton.setEnabled(true);
        }
    }

    /**
     * Cleans the entered number, checks its length and starts the first SMS request. Any exception
     * is only printed, leaving the screen as it was.
     */
    private void submitPhoneNumber() {
        try {
            // The plus sign is removed and then leading zeros: "+0821234567" becomes "0821234567"
            // in the field and "821234567" as msisdn.
            String value = this.msisdnEditText.getText().toString().replace("+", "");
            this.msisdnEditText.setText(value);
            String msisdn = value.replaceAll("^0*", "");

            // If the number starts with the selected dial code, the code is cut off. With code
            // "27", "27821234567" becomes "821234567".
            if (msisdn.startsWith(countryCodeEditText.getText().toString())) {
                msisdn = msisdn.substring(countryCodeEditText.getText().length());
                this.msisdnEditText.setText(msisdn);
            }
            // After the dial code is cut, 8 to 13 digits are accepted. "821234567" has 9 and
            // passes; with dial code "27" it gives phoneNumber "27821234567".
            if (msisdn.length() < 8) {
                this.msisdnEditText.setError(getText(R.string.too_short_number));
            } else if (msisdn.length() >= 14) {
                this.msisdnEditText.setError(getText(R.string.too_long_number));
            } else {
                phoneNumber = countryCodeEditText.getText().toString() + msisdn;
                sendToText.setText(phoneNumber);
                AppHelper.hideKeyboard(this);
                startRegistration(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Play Services phone-number picker under request code 1000. The chosen number comes
     * back in onActivityResult; if the picker cannot be launched, the failure is only logged.
     */
    private void requestPhoneHint() {
        try {
            HintRequest hintRequest = new HintRequest.Builder()
                    .setHintPickerConfig(
                            new CredentialPickerConfig.Builder().setShowCancelButton(true)
                                    .build())
                    .setPhoneNumberIdentifierSupported(true)
                    .build();
            PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                    googleApiClient, hintRequest);
            startIntentSenderForResult(intent.getIntentSender(), 1000, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Could not start hint picker Intent", e);
        }
    }

    /**
     * Starts listening for one matching SMS. The message is delivered as an SMS_RETRIEVED_ACTION
     * broadcast, which is why the request tasks register smsReceiver for that action right after
     * calling this.
     */
    private void startSmsRetriever() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        client.startSmsRetriever();
    }

    /**
     * Counts down from resendMillisLeft in one-second ticks, keeping the resend text disabled and
     * showing the time left. On finish it re-enables the text as a plain resend link; changeMobile
     * cancels the timer early.
     */
    private void startResendTimer() {
        resendTimer = new CountDownTimer(resendMillisLeft, 1000) {
            @Override
            public void onFinish() {
                resendMillisLeft = 0;
                resendText.setEnabled(true);
                resendText.setText(R.string.resend);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                resendMillisLeft = millisUntilFinished;
                resendText.setEnabled(false);
                updateResendText();
            }
        }.start();
    }

    /**
     * Splits the remaining seconds into minutes and seconds: 60000 ms gives "1:00", and 59000 ms
     * gives "0:59".
     */
    private void updateResendText() {
        String timerText = String.format("%01d:%02d",
                (int) (resendMillisLeft / 1000) / 60,
                (int) (resendMillisLeft / 1000) % 60);
        String resendString = getString(R.string.resend_code_in) + " " + timerText;
        resendText.setText(resendString);
    }

    /**
     * Resend path. It asks the session for another SMS and resets stored wallet data; on success
     * it switches to code entry, starts SMS listening and starts the resend countdown.
     */
    private class RequestOtpTask extends AsyncTask<Void, Void, PaymentProto.CaptchaResponse> {
        /**
         * Set when the background call throws; onPostExecute checks it for session expiry.
         */
        private Exception error;

        @Override
        protected PaymentProto.CaptchaResponse doInBackground(Void... voids) {
            try {
                // Runs off the main thread using the phoneNumber and recaptchaToken fields set
                // before execute. If resendSms throws, none of the wiping below runs.
                PaymentProto.CaptchaResponse response = HomeActivity.sessionData
                        .resendSms(phoneNumber, recaptchaToken);

                // Cards, receipts, card images and the session cache are wiped whenever the call
                // returns, whether or not its status is SUCCESS; three config entries are then
                // reset to 0.
                CardDatabase.clearTable("cards");
                CardDatabase.clearTable("receipts");
                CardDatabase.clearTable("card_images");

                SessionCache.reset();

                CardDatabase.setConfigValue(4, 0L);
                CardDatabase.setConfigValue(3, 0L);
                CardDatabase.setConfigValue(5, 0L);

                // Subscribes to this wallet's test push topic only in environment 1, the one
                // onCreate labels TEST. Other environments unsubscribe, so switching away from
                // that environment also stops test pushes.
                if (AppHelper.gateway.getEnvironment() == 1L) {
                    FirebaseMessaging.getInstance()
                            .subscribeToTopic("TEST.ANDROID." + getString(R.string.wallet_id));
                } else {
                    FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic("TEST.ANDROID." + getString(R.string.wallet_id));
                }
                return response;
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(PaymentProto.CaptchaResponse response) {
            // Dismisses the dialog created in onPreExecute only while the activity is alive; a
            // failing dismiss is printed and ignored.
            if (AppHelper.isActivityAlive(RegisterActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Session expiry shows a retry prompt carrying a new task instance, because an
            // AsyncTask can be executed only once.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(RegisterActivity.this, new RequestOtpTask());
            } else if (response != null && PaymentProto.CaptchaResponse.Status.SUCCESS == response.getStatus()) {
                phoneNoError.setVisibility(View.GONE);
                enterCodeLayout.setVisibility(View.VISIBLE);
                sendMsisdnLayout.setVisibility(View.GONE);

                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    registerImage.setImageResource(R.drawable.activate_otp);
                    sendToText.setVisibility(View.GONE);
                }
                validateSmsCodeButton.setVisibility(View.VISIBLE);
                requestSmsButton.setVisibility(View.GONE);
                smsCodeEditText.requestFocus();
                startSmsRetriever();
                // Attaches and registers through the static instance, which is this activity
                // unless a newer one has been created since.
                smsReceiver.attach(instance);
                IntentFilter filter = new IntentFilter();
                filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                instance.registerReceiver(smsReceiver, filter);
                Toast.makeText(getApplicationContext(), R.string.otp_sent_success,
                        Toast.LENGTH_LONG).show();
                // Only this resend path starts the countdown; RequestPhoneTask does not.
                startResendTimer();
            } else {
                Toast.makeText(getApplicationContext(), R.string.otp_sent_failed,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task creates its own dialog and stores it in the shared progressDialog field,
            // which onPostExecute and goToHome dismiss. The second argument is true only for the
            // special wallet id.
            if (AppHelper.isActivityAlive(RegisterActivity.this)) {
                progressDialog = new LoadingDialog(RegisterActivity.this);
                progressDialog.showLoading(getString(R.string.processing),
                        "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }

    /**
     * First submission. It does the same wipe and topic handling as the resend task but calls
     * sendSms, and it checks the gateway for null before reading the environment. A rejected or
     * failed request is shown as a number error instead of a toast, and no countdown starts.
     */
    private class RequestPhoneTask extends AsyncTask<Void, Void, PaymentProto.CaptchaResponse> {
        private Exception error;

        @Override
        protected PaymentProto.CaptchaResponse doInBackground(Void... voids) {

            try {
                PaymentProto.CaptchaResponse response = HomeActivity.sessionData.sendSms
                        (phoneNumber, recaptchaToken);

                CardDatabase.clearTable("cards");
                CardDatabase.clearTable("receipts");
                CardDatabase.clearTable("card_images");

                SessionCache.reset();

                CardDatabase.setConfigValue(4, 0L);
                CardDatabase.setConfigValue(3, 0L);
                CardDatabase.setConfigValue(5, 0L);

                PaymentGateway gateway = AppHelper.gateway;
                if (gateway != null && gateway.getEnvironment() == 1L) {
                    FirebaseMessaging.getInstance()
                            .subscribeToTopic("TEST.ANDROID." + getString(R.string.wallet_id));
                } else {
                    FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic("TEST.ANDROID." + getString(R.string.wallet_id));
                }
                return response;
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(PaymentProto.CaptchaResponse response) {
            if (AppHelper.isActivityAlive(RegisterActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns early after the retry prompt, so the cursor placement at the end is skipped.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(RegisterActivity.this, new RequestPhoneTask());
                return;
            } else if (response != null) {
                if (PaymentProto.CaptchaResponse.Status.SUCCESS == response.getStatus()) {
                    phoneNoError.setVisibility(View.GONE);

                    enterCodeLayout.setVisibility(View.VISIBLE);
                    sendMsisdnLayout.setVisibility(View.GONE);
                    if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        registerImage.setImageResource(R.drawable.activate_otp);
                        sendToText.setVisibility(View.GONE);
                    }
                    validateSmsCodeButton.setVisibility(View.VISIBLE);
                    requestSmsButton.setVisibility(View.GONE);
                    smsCodeEditText.requestFocus();
                    startSmsRetriever();
                    smsReceiver.attach(instance);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                    instance.registerReceiver(smsReceiver, filter);
                } else if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    phoneNoError.setText(R.string.please_enter_valid_number);
                } else {
                    msisdnEditText.setError(getText(R.string.invalid_number_please_verify));
                }
            } else if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                phoneNoError.setText(R.string.enter_valid_number);
            } else {
                msisdnEditText.setError(getText(R.string.enter_valid_number));
            }
            // Moves the cursor after the text for every outcome except session expiry.
            msisdnEditText.setSelection(msisdnEditText.getText().toString().length());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(RegisterActivity.this)) {
                progressDialog = new LoadingDialog(RegisterActivity.this);
                progressDialog.showLoading(getString(R.string.processing),
                        "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }

    /**
     * Toggle-layout version of submitPhoneNumber with the same cleanup. Empty and short numbers
     * are reported in phoneNoError, the minimum is 7 digits and no maximum is checked; on
     * acceptance the code screen text shows only the last four digits.
     */
    private void submitCapitecPhone() {
        try {
            String value = this.msisdnEditText.getText().toString().replace("+", "");
            this.msisdnEditText.setText(value);
            String msisdn = value.replaceAll("^0*", "");

            // Each setText moves the cursor, so it is put back at the end after every change.
            this.msisdnEditText.setSelection(msisdnEditText.getText().toString().length());
            if (msisdn.startsWith(countryCodeEditText.getText().toString())) {
                msisdn = msisdn.substring(countryCodeEditText.getText().length());
                this.msisdnEditText.setText(msisdn);
                this.msisdnEditText.setSelection(msisdnEditText.getText().toString().length());
            }
            // An empty result covers an empty field, a field of only zeros, or only the dial code;
            // for example, "27" with dial code 27 becomes empty.
            if(msisdn.length() == 0){
                phoneNoError.setText(R.string.your_phone_number_require);
                editTextBackground.setBackgroundResource(R.drawable.bg_box_focused);
                this.msisdnEditText.setSelection(msisdnEditText.getText().toString().length());
                phoneNoError.setVisibility(View.VISIBLE);
                this.msisdnEditText.requestFocus();
            } else if(msisdn.length() < 7){
                phoneNoError.setText(R.string.number_must_have_minimum);
                editTextBackground.setBackgroundResource(R.drawable.bg_box_focused);
                phoneNoError.setVisibility(View.VISIBLE);
                this.msisdnEditText.setSelection(msisdnEditText.getText().toString().length());
                this.msisdnEditText.requestFocus();
            }else {
                phoneNumber = countryCodeEditText.getText().toString() + msisdn;
                // With phoneNumber "27821234567" the text ends in "4567". The 7-digit minimum
                // above guarantees the substring has four characters to take.
                smsSentText.setText("Please enter the code from the SMS \n sent to ** *** " + phoneNumber.substring(phoneNumber.length() -4));
                AppHelper.hideKeyboard(this);
                startRegistration(false);
                sendToText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the fetching dialog shown after validation, then opens this wallet's home screen
     * with "from" set to the home string. It finishes registration so that back does not return to
     * it.
     */
    public void goToHome() {
        if (AppHelper.isActivityAlive(this)) {
            try {
                progressDialog.dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent main;
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            main = new Intent(this, CapitecHomeActivity.class);

        } else {
            main = new Intent(this, HomeActivity.class);
        }
        main.putExtra("from", getString(R.string.home));
        startActivity(main);
        finish();
    }

    /**
     * Used in onCreate to decide whether to open the hint picker; only a SUCCESS result counts as
     * available.
     */
    public boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Builds the screen, then shows the number-entry layout. initApp runs only when the gateway or
     * session data is missing, and it runs before the title reads the gateway.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Stored first so the tasks and AppHelper.initialize can reach this activity.
        instance = this;

        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        initRecaptcha();

        if(!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
        PaymentGateway gateway = AppHelper.gateway;
        // Environment 1 appends " - TEST" to the title; a null gateway leaves the title unchanged.
        if (gateway != null && gateway.getEnvironment() == 1L) {
            mainTitle.setText(getString(R.string.validating_your_mobile_number) + " - TEST");
        }

        smsSentText = (TextView) findViewById(R.id.sms_sent_text);
        msisdnEditText = (EditText) findViewById(R.id.msisdn);
        phoneNoError = (TextView) findViewById(R.id.phoneNo_error);
        smsCodeError = (TextView) findViewById((R.id.smsCode_error));
        clearNumberButton = (ImageButton) findViewById(R.id.clear_number_button);
        smsCodeEditText = (EditText) findViewById(R.id.smsCodeEditText);
        editTextBackground = (LinearLayout) findViewById(R.id.editText_bg);
        sendMsisdnLayout = (LinearLayout) findViewById(R.id.sendMsisdnLayout);
        enterCodeLayout = (LinearLayout) findViewById(R.id.enterCodeLayout);
        pinSmsCodeEditText = findViewById(R.id.pinsmsCodeEditText);
        requestSmsButton = (Button) findViewById(R.id.requestSmsButton);
        validateSmsCodeButton = (Button) findViewById(R.id.validateSmsCodeButton);
        sendToText = findViewById(R.id.sendToText);
        resendText = (TextView) findViewById(R.id.textview_resend);
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        countryCodeEditText = (EditText) findViewById(R.id.countryCode);
        termsCheckBox = (CheckBox) findViewById(R.id.chkTermsConditions);
        registerImage = findViewById(R.id.register_image);
        termsToggle = findViewById(R.id.tbTermsConditions);

        // The toggle, focus, PIN and resend-text listeners are attached only for the special
        // wallet id. The other layout relies on the checkbox that requestSmsCode checks.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            PinView pinView = (PinView) findViewById(R.id.pinsmsCodeEditText);
            resendText.setOnClickListener(view -> onResendClicked(view));

            termsToggle.setOnCheckedChangeListener((compoundButton, b)
                    -> onTermsToggled(compoundButton, b));

            msisdnEditText.setOnFocusChangeListener((view, b)
                    -> onPhoneFocusChanged(view, b));

            pinView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    smsCodeError.setVisibility(View.GONE);
                    pinView.setLineColor(ResourcesCompat.getColor(getResources(),
                            R.color.errorColor, getTheme()));
                    validateSmsCodeButton.setEnabled(true);
                    // The line turns to the primary colour only at exactly five characters, the
                    // length that validateSmsCode requires.
                    if (s.toString().length() == 5) {
                        pinView.setLineColor(ResourcesCompat.getColor(getResources(),
                                R.color.primaryDark, getTheme()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            this.msisdnEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit clears the inline error, and the clear button shows only when there
                    // is text and the field is focused. An edit made while the field is unfocused,
                    // such as the hint picker filling it, disables the request button until focus
                    // returns.
                    phoneNoError.setText("");
                    if (s.toString().length() > 0 && phoneFocused) {
                        clearNumberButton.setVisibility(View.VISIBLE);
                    } else {
                        if (!phoneFocused) {
                            clearNumberButton.setVisibility(View.GONE);
                            requestSmsButton.setEnabled(false);
                        }
                        clearNumberButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            pinView.setOnFocusChangeListener((view, b) -> onSmsFocusChanged(pinView, view, b));

            registerImage.setImageResource(R.drawable.activate_phone);
        }

        // App-to-app launches carry code, data and action extras, which are kept here for the
        // hand-off after validation.
        app2AppLaunch = getIntent().getBooleanExtra("app2app", false);
        if (app2AppLaunch) {
            code = getIntent().getStringExtra("code");
            data = (Uri) getIntent().getExtras().get("data");
            action = getIntent().getStringExtra("action");
        }

        // The screen always starts on number entry with the validate button hidden.
        sendMsisdnLayout.setVisibility(View.VISIBLE);
        enterCodeLayout.setVisibility(View.GONE);
        requestSmsButton.setVisibility(View.VISIBLE);
        validateSmsCodeButton.setVisibility(View.GONE);

        // Each array entry is split on commas, and fields 0, 2 and 1 are passed to the Country
        // constructor in that order.
        String[] countries = getResources().getStringArray(R.array.countrieCellCodes);
        Country[] countryArr = new Country[233];
        for (int i = 0; i < countries.length; i++) {
            String[] fields = countries[i].split(",");
            countryArr[i] = new Country(fields[0], fields[2], fields[1]);
        }

        CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(this, R.layout.item_country_drop, countryArr);
        countrySpinner.setAdapter(adapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Copies the dial code into countryCodeEditText, which both submit methods use to
                // strip it from the number and to prefix it again.
                Country c = (Country) countrySpinner.getItemAtPosition(i);
                countryCodeEditText.setText(c.getDialCode());
                if (! "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    msisdnEditText.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        try {
            // The default country index comes from a string resource; if it cannot be parsed,
            // index 192 is used.
            int index = Integer.parseInt(getString(R.string.default_country_index));
            countrySpinner.setSelection(index);
        } catch (Exception e) {
            e.printStackTrace();
            countrySpinner.setSelection(192);
        }
        
        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle; the client is needed to build the hint picker intent.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        if (isPlayServicesAvailable(this)) {
            requestPhoneHint();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors while unregistering are printed and ignored so teardown continues.
        try {
            if (smsReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * On the code screen, cancel returns to number entry. Otherwise it closes registration and, if
     * an App2AppActivity is current, finishes it with the same result that back uses.
     */
    public void cancelRegister(View view) {
        if (enterCodeLayout.getVisibility() == View.VISIBLE) {
            changeMobile(view);
        } else {
            finish();
            if (App2AppActivity.current != null)
                App2AppActivity.current.finishWithResult(true, false, null);
        }
    }

    /**
     * Returns to number entry: it stops the countdown, restores the resend text and swaps the
     * layouts and buttons. resendMillisLeft keeps whatever value it had, and resendCode resets it
     * before the next countdown.
     */
    public void changeMobile(View view) {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        resendText.setEnabled(true);
        resendText.setText(R.string.resend);

        sendMsisdnLayout.setVisibility(View.VISIBLE);
        enterCodeLayout.setVisibility(View.GONE);
        requestSmsButton.setVisibility(View.VISIBLE);
        validateSmsCodeButton.setVisibility(View.GONE);

        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            registerImage.setImageResource(R.drawable.activate_phone);
            // For the special wallet id, it resets the PIN field and disables validation until the
            // PIN view gains focus or changes again.
            PinView pinView = (PinView) findViewById(R.id.pinsmsCodeEditText);
            pinView.setHint("-----");
            pinView.setText("");
            pinView.setLineColor(ResourcesCompat.getColor(getResources(), R.color.primaryDark, getTheme()));
            validateSmsCodeButton.setEnabled(false);
        }

        if (! "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            msisdnEditText.requestFocus();
        }
    }

    public void clearText(View view) {
        // setText triggers the text watcher, which clears phoneNoError; the required-number
        // message is set afterwards, so it stays visible.
        msisdnEditText.setText("");
        phoneNoError.setText(R.string.your_phone_number_require);
        clearNumberButton.setVisibility(View.GONE);
    }

    /**
     * Fills the code field of the active layout with the message exactly as received and validates
     * at once, so validateSmsCode still applies its five-character check to that text. smsHandled
     * stops a second delivery from starting a second validation.
     */
    @Override
    public void onSmsCodeReceived(String message) {
        if (smsHandled) return;
        smsHandled = true;

        if (smsReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);

        AppHelper.hideKeyboard(this);
        // The local variable shadows the field, so both layouts share one setText call, with the
        // PinView used as an EditText.
        EditText smsCodeEditText;
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)))
            smsCodeEditText = this.pinSmsCodeEditText;
        else
            smsCodeEditText = this.smsCodeEditText;
        smsCodeEditText.setText(message);
        validateSmsCode(null);
    }

    @Override
    public void onSmsTimeout() {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * The terms must be accepted first. With the toggle unchecked the tap does nothing, while in
     * the checkbox layout a snackbar asks the user to accept.
     */
    public void requestSmsCode(View view) {
        if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))){
            if (termsToggle.isChecked())
                submitCapitecPhone();
        } else {
            if(termsCheckBox.isChecked())
                submitPhoneNumber();
            else
                Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.please_accept_terms_and_conditions),
                        Snackbar.LENGTH_LONG
                ).show();
        }

    }

    public void showTerms(View view) {
        startActivity(new Intent(RegisterActivity.this, TermsActivity.class));
    }

    /**
     * Re-arms SMS handling and resets the countdown to 60 s before requesting another code through
     * the resend path.
     */
    public void resendCode(View view) {
        smsHandled = false;
        resendMillisLeft = 60000;
        startRegistration(true);
    }

    /**
     * Sends smsCode to activateSession and acts on the returned status. SUCCESS completes
     * registration, while FAILED or any other result, including null after an exception, shows an
     * error.
     */
    private class ValidateCodeTask extends AsyncTask<Void, Void, PaymentProto.CaptchaResponse.Status> {

        private Exception error;
        private boolean pending = false;

        @Override
        protected PaymentProto.CaptchaResponse.Status doInBackground(Void... voids) {
            try {
                // An exception is stored and null is returned; unless it is session expiry,
                // onPostExecute then takes the generic error branch.
                return HomeActivity.sessionData.activateSession(smsCode);
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(PaymentProto.CaptchaResponse.Status status) {
            if (AppHelper.isActivityAlive(RegisterActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(RegisterActivity.this, new ValidateCodeTask());
            } else if (PaymentProto.CaptchaResponse.Status.SUCCESS == status) {
                // For an app-to-app launch, it logs the registration event, opens App2AppActivity
                // with the saved code, action and data plus add_card_on_register, and closes this
                // screen.
                if (app2AppLaunch) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isAppToApp", true);
                    AppHelper.logEvent(RegisterActivity.this,
                            getString(R.string.firebase_event_Successful_Register), bundle);

                    Intent app2App = new Intent(RegisterActivity.this, App2AppActivity.class);
                    app2App.putExtra("code", code);
                    app2App.putExtra("add_card_on_register", true);
                    app2App.setAction(action);
                    app2App.setData(data);
                    startActivity(app2App);
                    finish();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isAppToApp", false);
                    AppHelper.logEvent(RegisterActivity.this,
                            getString(R.string.firebase_event_Successful_Register), bundle);

                    // Otherwise a fetching dialog replaces the dismissed one and
                    // AppHelper.initialize continues setup with the static instance; this activity
                    // is not finished here.
                    if (AppHelper.isActivityAlive(RegisterActivity.this)) {
                        progressDialog = new LoadingDialog(RegisterActivity.this);
                        progressDialog.showLoading(getString(R.string.fetching_info),
                                "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
                    }

                    AppHelper.initialize(instance);
                }
            } else if (PaymentProto.CaptchaResponse.Status.FAILED == status) {
                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    smsCodeError.setVisibility(View.VISIBLE);
                    smsCodeError.setText(R.string.incorrect_pin_try_again);
                } else {
                    smsCodeEditText.setError(getText(R.string.could_not_activate));
                }
            } else {
                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    smsCodeError.setVisibility(View.VISIBLE);
                    smsCodeError.setText(R.string.incorrect_pin_try_again);
                } else {
                    smsCodeEditText.setError(getText(R.string.invalid_pin_try_again));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(RegisterActivity.this)) {
                progressDialog = new LoadingDialog(RegisterActivity.this);
                progressDialog.showLoading(getString(R.string.validating),
                        "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }

    /**
     * Checks the code length before validating. The PIN layout tells an empty code apart from one
     * that is not five characters, while the plain layout only requires exactly five. view is null
     * when this is called from onSmsCodeReceived.
     */
    public void validateSmsCode(View view) {
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            if(pinSmsCodeEditText.getText().length() == 0){
                smsCodeError.setVisibility(View.VISIBLE);
                smsCodeError.setText(R.string.one_time_otp_require);
            }else if (pinSmsCodeEditText.getText().length() != 5){
                smsCodeError.setVisibility(View.VISIBLE);
                smsCodeError.setText(R.string.one_time_pin_must_have);
            }else {
                smsCode = pinSmsCodeEditText.getText().toString();
                AppHelper.hideKeyboard(this);
                new ValidateCodeTask().execute();
            }
        } else {
            if (smsCodeEditText.getText().length() != 5) {
                smsCodeEditText.setError("Activation code must be 5 digits.");
                smsCodeEditText.requestFocus();
            } else {
                smsCode = smsCodeEditText.getText().toString();
                AppHelper.hideKeyboard(this);
                new ValidateCodeTask().execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked credential's id, the phone number, fills the field with the cursor at the end;
        // any plus sign and dial code in it are stripped at submission. A cancelled picker only
        // refocuses the field on the non-special layout.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                Credential credential = data
                        .getParcelableExtra(Credential.EXTRA_KEY);
                this.msisdnEditText.setText(credential.getId());
                this.msisdnEditText.requestFocus();
                this.msisdnEditText.setSelection(msisdnEditText.getText().toString().length());
            } else {
                if (! "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    msisdnEditText.requestFocus();
                }
            }
        }

    }
}
