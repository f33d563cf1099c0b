/*
 * Lets the user relink a card, received as the "cardinfo" extra, to a mobile number built from a
 * dial code and a local number. onCreate fills a country spinner, and choosing a country writes
 * its dial code into countryCode. relinkCard is a view click handler: it runs buildMobileNumber
 * and starts RelinkTask only if that produced fullNumber. The task reads fullNumber and cardInfo
 * on a background thread and sends them through HomeActivity.sessionData. It stores the returned
 * receipt, then on the main thread passes its message to SelectCardActivity.instance or
 * HomeActivity and closes the screen.
 */
package com.dravalor.masterpasslibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.payment.model.CardLinkData;
import app.model.CardInfo;
import app.model.Country;
import app.model.Receipt;
import app.proto.PaymentProto;
import app.payment.error.SessionExpiredException;
import app.ui.adapters.CountrySpinnerAdapter;

public class RelinkCardActivity extends AppCompatActivity {

    private CardInfo cardInfo;
    private EditText mobileNumber, countryCode;
    /**
     * Dial code plus local number, or null after failed validation; written on the main thread and
     * read in RelinkTask.doInBackground.
     */
    private String fullNumber;
    private Spinner countrySpinner;

    /**
     * Sets fullNumber only when the local part has 8 to 13 characters; otherwise it flags the
     * field and leaves fullNumber null, so nothing is sent.
     */
    private void buildMobileNumber() {
        // Reset first so that a number from an earlier valid call is never reused when this call
        // fails.
        fullNumber = null;
        try{
            // drop leading zeros, then a country code typed into the number field
            String mobileNum = mobileNumber.getText().toString().replaceFirst("^0+(?!$)", "");
            if (mobileNum.startsWith(countryCode.getText().toString())) {
                // With code "27" and input "0027821234567", the stripped "27821234567" matches and
                // the cut gives "821234567".
                mobileNum = mobileNum.substring(countryCode.getText().toString().length());
                // Only this path writes the cleaned number back to the field; stripping zeros
                // alone leaves the field as typed.
                mobileNumber.setText(mobileNum);
            }

            if(mobileNum.length() < 8){
                mobileNumber.setError("Invalid mobile number, too short");
                return;
            }

            if(mobileNum.length() >= 14){
                mobileNumber.setError("Invalid mobile number, too long");
                return;
            }

            // Example: code "27" and local part "821234567" give "27821234567", with no plus sign
            // or separator.
            fullNumber = countryCode.getText().toString()+mobileNum;
        }catch (Exception ex){
            // Any exception leaves fullNumber null without setting a field error, so relinkCard
            // returns without showing why.
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relink_card);

        mobileNumber = findViewById(R.id.mobileNumber);
        countrySpinner = findViewById(R.id.countrySpinner);
        countryCode = findViewById(R.id.countryCode);
        // Needs the "cardinfo" extra; with no extras at all, getExtras() returns null and this
        // line throws.
        cardInfo = (CardInfo) getIntent().getExtras().get("cardinfo");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // RelinkTask later calls HomeActivity.sessionData, so initApp runs whenever it or
        // AppHelper.gateway is null at start.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        String[] cellData = getResources().getStringArray(R.array.countrieCellCodes);
        // The array length is fixed, so the resource may hold at most this many entries; any slots
        // it does not fill stay null.
        Country[] countries = new Country[233]; //There are 233 phone codes

        for (int n = 0; n < cellData.length; n++) {
            // Each entry needs at least three comma-separated fields; the second and third are
            // passed to Country in swapped order.
            String[] info = cellData[n].split(",");
            countries[n] = new Country(info[0], info[2], info[1]);
        }

        CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(this, R.layout.item_country_drop, countries);

        countrySpinner.setAdapter(adapter);
        // Choosing a country overwrites countryCode with its dial code, the value that
        // buildMobileNumber strips from and prefixes to the number.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Country c = (Country) countrySpinner.getItemAtPosition(position);
                countryCode.setText(c.getDialCode());
                mobileNumber.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        try {
            // The default index comes from a string resource; if it fails to parse, the catch
            // selects the fixed fallback position instead. The resulting selection fires the
            // listener above, which fills countryCode.
            countrySpinner.setSelection(Integer.parseInt(getString(R.string.default_country_index)));
        } catch (Exception ex) {
            ex.printStackTrace();
            countrySpinner.setSelection(192); // fallback country index
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void relinkCard(View view) {
        // On bad input buildMobileNumber flags the field and leaves fullNumber null; nothing is sent.
        buildMobileNumber();
        if (fullNumber == null) {
            return;
        }
        AppHelper.hideKeyboard(this);
        new RelinkTask().execute();
    }

    class RelinkTask extends AsyncTask<Void, Void, Receipt> {
        /**
         * Set only in doInBackground's catch; onPostExecute checks it before looking at the
         * receipt.
         */
        private Exception error;
        private LoadingDialog loadingDialog;

        @Override
        protected Receipt doInBackground(Void... voids) {
            CardLinkData linkData = new CardLinkData();
            linkData.fullNumber = fullNumber;
            linkData.cardId = cardInfo.cardId;
            linkData.cardAlias = cardInfo.cardAlias;
            linkData.cardType = cardInfo.cardType;
            // Expiry is the prefix, a two-digit month and a two-digit year: prefix 20, month 3 and
            // year 7 give "200307", while month 11 and year 25 give "201125".
            String cardexpire = "" + cardInfo.expiryPrefix;
            if (cardInfo.expiryMonth < 10)
                cardexpire += "0";
            cardexpire += cardInfo.expiryMonth;
            if (cardInfo.expiryYear < 10)
                cardexpire += "0";
            cardexpire += cardInfo.expiryYear;
            linkData.expiry = cardexpire;
            linkData.cardRef = cardInfo.cardRef;
            linkData.cardGroup = cardInfo.cardGroup;

            try {
                PaymentProto.CardsResponse result = HomeActivity.sessionData.relinkCard(linkData);
                // Card records are synced only when the response carries info; the header is
                // turned into a receipt and saved either way.
                if(result.hasInfo()){
                    CardUtils.syncRecords(result.getInfo());
                }
                Receipt messageReceipt = CardUtils.toRecord(result.getHeader(), true);
                CardUtils.saveRecord(messageReceipt);
                return messageReceipt;
            } catch (Exception ex) {
                ex.printStackTrace();
                error = ex;

            }
            return null;
        }

        @Override
        protected void onPostExecute(Receipt messageReceipt) {
            // loadingDialog is created only if the activity was alive in onPreExecute; the catch
            // absorbs the case where it is still null.
            if (AppHelper.isActivityAlive(RelinkCardActivity.this)) {
                try {
                    loadingDialog.dismissDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (error instanceof SessionExpiredException) {
                // A new RelinkTask is handed over because an AsyncTask instance runs only once; it
                // rebuilds the request from the current fullNumber and cardInfo.
                AppHelper.showRetryPrompt(RelinkCardActivity.this, new RelinkTask());
                return;
            }
            // Any other failure is shown here, and the screen stays open for another try.
            if (error != null) {
                AppHelper.showSnackbar(findViewById(android.R.id.content), getString(R.string.network_error), BaseTransientBottomBar.LENGTH_LONG);
                return;
            }

            if (messageReceipt != null) {
                // instance is the static reference that SelectCardActivity sets in its onCreate;
                // when it is null, the message goes to HomeActivity instead, also with an
                // indefinite length.
                SelectCardActivity cardActivity = SelectCardActivity.instance;
                String message = messageReceipt.getBody();

                if (cardActivity != null) {
                    cardActivity.showMessageAndValidate(message, BaseTransientBottomBar.LENGTH_INDEFINITE);
                } else {
                    HomeActivity.showError(message, BaseTransientBottomBar.LENGTH_INDEFINITE);
                }
            }
            // The screen closes once the backend answered, whether the relink succeeded or failed.
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(RelinkCardActivity.this)) {
                loadingDialog = new LoadingDialog(RelinkCardActivity.this);
                // The second argument is true only when the wallet_id string resource equals the
                // literal checked here, ignoring case.
                loadingDialog.showLoading(getString(R.string.submitting_relink_request), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }
    }
}
