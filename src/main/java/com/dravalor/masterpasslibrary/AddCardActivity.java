/*
 * Checks the card details typed on the screen, then sends them through the shared session on a
 * background task and reacts to the reply. addCard validates and starts LinkCardTask, which shows
 * a loading dialog, calls linkCard off the main thread, stores what comes back, and on the main
 * thread closes the screen, offers a retry or shows a message. HomeActivity.sessionData must be
 * set before the task runs, which onCreate ensures through AppHelper.initApp.
 */
package com.dravalor.masterpasslibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.core.LocationHelper;
import app.payment.error.SessionExpiredException;
import app.payment.model.CardLinkData;
import app.proto.PaymentProto;

/**
 * Links a new card to the wallet from its number, expiry and holder name. The answer's card list
 * is synced (a card that needs validation lands in SessionCache.pendingCards, which the screen
 * that started this one validates on resume) and its receipt is stored.
 */
public class AddCardActivity extends AppCompatActivity {

    private EditText cardNumberInput;
    private EditText expiryInput;
    private EditText holderNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A custom title view in the toolbar replaces the default title; the home button closes
        // the screen through onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView titleView = toolbar.findViewById(R.id.titleToolbar);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.add_bank_card);

        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        cardNumberInput = findViewById(R.id.edtCardNumber);
        expiryInput = findViewById(R.id.edtExpiry);
        holderNameInput = findViewById(R.id.edtCardHolder);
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
     * Layout click handler: the number must be 12 to 19 digits, the expiry MMYY with a month from
     * 01 to 12, and the holder name not empty.
     */
    public void addCard(View view) {
        // Spaces are dropped first so grouped input passes: "4111 1111 1111 1111" becomes 16
        // digits and matches, while a dash or letter still fails.
        String number = cardNumberInput.getText().toString().replace(" ", "");
        if (!number.matches("[0-9]{12,19}")) {
            cardNumberInput.setError(getString(R.string.invalid_card_number));
            cardNumberInput.requestFocus();
            return;
        }
        // Only the slash is removed: "09/27" becomes "0927" and passes, "13/27" fails on the
        // month, and "9/27" fails with three digits.
        String expiry = expiryInput.getText().toString().replace("/", "");
        if (!expiry.matches("(0[1-9]|1[0-2])[0-9]{2}")) {
            expiryInput.setError(getString(R.string.invalid_card_expiry));
            expiryInput.requestFocus();
            return;
        }
        // The trimmed name is what gets sent, so a name of spaces only is refused.
        if (holderNameInput.getText().toString().trim().isEmpty()) {
            holderNameInput.setError(getString(R.string.invalid_card_holder));
            holderNameInput.requestFocus();
            return;
        }
        AppHelper.hideKeyboard(this);
        new LinkCardTask(number, expiry, holderNameInput.getText().toString().trim()).execute();
    }

    /**
     * An AsyncTask instance runs only once, so a retry builds a new task from the same three
     * values; error carries a background failure over to onPostExecute.
     */
    class LinkCardTask extends AsyncTask<Void, Void, PaymentProto.CardsResponse> {
        private final String number;
        private final String expiry;
        private final String holderName;
        private Exception error;
        private LoadingDialog progressDialog;

        LinkCardTask(String number, String expiry, String holderName) {
            this.number = number;
            this.expiry = expiry;
            this.holderName = holderName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only created while the activity is alive; its second argument is
            // whether the wallet_id string resource equals a fixed name, ignoring case.
            if (AppHelper.isActivityAlive(AddCardActivity.this)) {
                progressDialog = new LoadingDialog(AddCardActivity.this);
                progressDialog.showLoading(getString(R.string.adding_card_), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }

        @Override
        protected PaymentProto.CardsResponse doInBackground(Void... voids) {
            try {
                CardLinkData linkData = new CardLinkData();
                linkData.cardNumber = number;
                linkData.cardholderName = holderName;
                linkData.expiry = expiry;
                linkData.towerInfo = LocationHelper.getCellLocation(AddCardActivity.this);
                // The card list in info is synced before the header receipt is saved; any
                // exception, including one from these storage calls, lands in error and the result
                // is null.
                PaymentProto.CardsResponse response = HomeActivity.sessionData.linkCard(linkData);
                if (response.hasInfo()) {
                    CardUtils.syncRecords(response.getInfo());
                }
                if (response.hasHeader()) {
                    CardUtils.saveRecord(CardUtils.toRecord(response.getHeader(), true));
                }
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.CardsResponse response) {
            if (AppHelper.isActivityAlive(AddCardActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The expired session is checked first so it gets a retry prompt instead of the
            // network message; any other failure leaves response null.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(AddCardActivity.this, new LinkCardTask(number, expiry, holderName));
            } else if (response == null) {
                AppHelper.showSnackbar(findViewById(android.R.id.content), getString(R.string.network_error), Snackbar.LENGTH_LONG);
            } else if ("FAILED".equalsIgnoreCase(response.getHeader().getStatus())) {
                // The card was refused: the receipt says why, and the details stay for correction.
                AppHelper.showSnackbar(findViewById(android.R.id.content), response.getHeader().getTitle(), Snackbar.LENGTH_LONG);
            } else {
                // Any header status other than FAILED counts as success.
                finish();
            }
        }
    }
}
