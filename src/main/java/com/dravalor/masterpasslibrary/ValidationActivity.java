/*
 * Confirms a newly added card using the method named in the "validationMethod" extra: SIMPLE, DOB
 * or 3DS. SIMPLE and DOB run ValidateCardTask with confirmCard true, and DOB also sends a
 * yyyy-MM-dd date built from the static birth fields. 3DS hands off to Validate3DsActivity.
 * Cancelling from back, home or the decline button sets confirmCard false and runs the same task,
 * so that one shared flag decides between confirming and cancelling. The server's reply is shown
 * in a custom dialog whose Ok button syncs the returned records and closes the screen.
 */
package com.dravalor.masterpasslibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.DatePickerFragment;
import app.core.LoadingDialog;
import app.proto.PaymentProto;
import app.storage.CardDatabase;

import com.dravalor.capitec.masterpass.R;

import java.util.Calendar;

import app.model.Card;

import app.payment.error.SessionExpiredException;

public class ValidationActivity extends AppCompatActivity {
    /**
     * Public and static, so they outlive this instance and can be set from outside. Any value
     * below 1 counts as "no date chosen", so the initial 0s are rejected.
     */
    public static int birthYear;
    public static int birthMonth;
    public static int birthDay;

    private Card card;
    public static TextView dobView;
    /**
     * Must be present in the intent, since onCreate calls equalsIgnoreCase on it. It is compared
     * case-insensitively against SIMPLE, DOB and 3DS.
     */
    private String validationMethod;
    /**
     * Set to true only by validateCard and to false by showCancelDialog. It is read on the task's
     * background thread and again by showResultDialog.
     */
    private boolean confirmCard;
    /**
     * Static anchor for the snackbars shown by validateCard and ValidateCardTask; it is assigned
     * in onCreate.
     */
    private static CoordinatorLayout contentLayout;
    private TextView titleView;

    private void showCancelDialog() {
        // The flag is cleared as soon as the dialog opens, even if the user then picks No; the
        // next validateCard call sets it back to true.
        confirmCard = false;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // On this screen, cancelling means running ValidateCardTask with
                        // confirmCard false; no separate cancel task is used.
                        new ValidateCardTask().execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // The matching wallet gets a title plus resource strings; other builds get the plain
        // warning text.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            builder.setTitle(R.string.do_you_want_to_remove_card).setMessage(R.string.cancelling_card_will_remove_from_profile)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        } else {
            builder.setMessage("Warning: Canceling will remove this card from your profile").setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        }
    }

    /**
     * The message is the envelope's name. The envelope's records are synced only when Ok is
     * pressed, just before the activity finishes.
     */
    private void showResultDialog(String message, final PaymentProto.Envelope envelope) {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog);

        TextView textView = dialog.findViewById(R.id.message);
        textView.setText(message);

        Button dialogButton = dialog.findViewById(R.id.btnOk);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Any sync failure is swallowed so that Ok always closes the screen.
                try {
                    if (envelope.hasMessage()) {
                        CardUtils.syncRecords(envelope.getMessage());
                    }
                } catch (Exception e) {
                }

                ValidationActivity.this.finish();

            }
        });

        // confirmCard is false only on the cancel path, so in that case the unsuccessful status
        // image is shown.
        if (!confirmCard) {
            ImageView imageStatus = dialog.findViewById(R.id.imageStatus);
            imageStatus.setImageResource(R.drawable.unsuccess);
        } else {
            // The extra issuer message appears only when both the wallet id and the card's issuer
            // match the same literal.
            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                if ("CAPITEC".equalsIgnoreCase(card.issuer)) {
                    dialog.findViewById(R.id.txtCapitecMessage).setVisibility(View.VISIBLE);
                }
            }
        }

        dialog.show();
    }

    public void declineCard(View view) {
        AppHelper.hideKeyboard(this);
        showCancelDialog();
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_validation);

        dobView = this.findViewById(R.id.tvCardDob);
        contentLayout = this.findViewById(R.id.main_content2);
        TextView tvValidateMessage = this.findViewById(R.id.tvValidateMessage);
        LinearLayout validationInputLayout = findViewById(R.id.validationInputLayout);
        card = CardDatabase.getCard(this.getIntent().getLongExtra("cardId", 0L));
        validationMethod = this.getIntent().getStringExtra("validationMethod");

        // A method other than the three leaves the layout's default text and input visibility.
        if (validationMethod.equalsIgnoreCase("SIMPLE")) {
            tvValidateMessage.setText("Confirm " + card.cardType + " Ending *" + card.cardHint);
            validationInputLayout.setVisibility(View.GONE);
        } else if (validationMethod.equalsIgnoreCase("DOB")) {
            tvValidateMessage.setText("Enter your date of birth to add your " + card.cardType + " ending " + card.cardHint);
            validationInputLayout.setVisibility(View.VISIBLE);
        } else if (validationMethod.equalsIgnoreCase("3DS")) {
            // Only DOB shows the date input; the 3DS text explains the reversed test charge that
            // the next screen performs.
            tvValidateMessage.setText("You will need to confirm this " + card.cardType + " card ending *" + card.cardHint + " by completing a R1.00 3D-Secure transaction. This transaction will then be automatically reversed.");
            validationInputLayout.setVisibility(View.GONE);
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
        // Reinitialises the app when the gateway or session is missing, since the task calls
        // HomeActivity.sessionData.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showCancelDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showDateDialog(View view) {
        DialogFragment dateDialog = new DatePickerFragment();
        // Opens DatePickerFragment under the tag "timePicker".
        dateDialog.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Click handler for the confirm button. For DOB, a date in the current year or later is
     * rejected: with the current year as 2024, birthYear 2024 fails and 2023 passes.
     */
    public void validateCard(View view) {
        if (validationMethod.equalsIgnoreCase("DOB")) {
            if (birthDay < 1 || birthMonth < 1 || birthYear < 1) {
                AppHelper.showSnackbarWithAction(contentLayout, getString(R.string.please_choose_a_birth_date), BaseTransientBottomBar.LENGTH_INDEFINITE);
                return;
            }

            Calendar now = Calendar.getInstance();
            if (birthYear >= now.get(Calendar.YEAR)) {
                AppHelper.showSnackbarWithAction(contentLayout, getString(R.string.invalid_birth_date), BaseTransientBottomBar.LENGTH_INDEFINITE);
                return;
            }
        } else if (validationMethod.equalsIgnoreCase("3DS")) {
            Intent intent = new Intent(this, Validate3DsActivity.class);
            intent.putExtra("cardId", card.cardId);
            startActivity(intent);
            finish();
            return;
        }

        // Reached for SIMPLE, and for DOB once its checks pass.
        AppHelper.hideKeyboard(this);

        confirmCard = true;
        new ValidateCardTask().execute();
    }

    class ValidateCardTask extends AsyncTask<Void, Void, PaymentProto.Envelope> {
        private Exception error;
        private LoadingDialog progressDialog;

        @Override
        protected PaymentProto.Envelope doInBackground(Void... v) {
            try {

                // Date of birth formatted as yyyy-MM-dd
                String dob = null;
                if (confirmCard) {
                    // Pads single-digit parts, so year 1990, month 3, day 7 becomes "1990-03-07".
                    // On the cancel path dob stays null.
                    dob = birthYear + "-";
                    if (birthMonth < 10) {
                        dob += "0" + birthMonth + "-";
                    } else dob += birthMonth + "-";
                    if (birthDay < 10) {
                        dob += "0" + birthDay;
                    } else dob += birthDay;
                }

                // The date string is sent only for DOB; SIMPLE always sends null, even with
                // confirmCard true.
                return validationMethod.equalsIgnoreCase("DOB") ? HomeActivity.sessionData.validateCard(confirmCard, card.cardId, dob) :
                        HomeActivity.sessionData.validateCard(confirmCard, card.cardId, null);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(final PaymentProto.Envelope envelope) {
            if (AppHelper.isActivityAlive(ValidationActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Session expiry retries with a new task, which reads confirmCard as it stands when
            // that retry runs.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(ValidationActivity.this, new ValidateCardTask());
            } else if (envelope == null) {
                // Any other failure shows the network-error snackbar and leaves the user on this
                // screen.
                AppHelper.showSnackbarWithAction(contentLayout, getString(R.string.network_error), BaseTransientBottomBar.LENGTH_INDEFINITE);
            } else if (envelope.getName() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ValidationActivity.this,
                        R.style.AppCompatAlertDialogStyle);

                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialogInterface.cancel();

                                try {
                                    if (envelope.hasMessage()) {
                                        CardUtils.syncRecords(envelope.getMessage());
                                    }
                                } catch (Exception e) {

                                }
                                ValidationActivity.this.finish();
                                break;
                        }
                    }
                };

                // The envelope's name becomes the dialog text, and the envelope is passed on so Ok
                // can sync its records.
                showResultDialog(envelope.getName(), envelope);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(ValidationActivity.this)) {
                progressDialog = new LoadingDialog(ValidationActivity.this);
                progressDialog.showLoading(getString(R.string.processing_validation), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }
}
