/*
 * Form for creating or editing a saved billing address. onResume sets the spinners up once. When a
 * "billingListId" extra is present, it loads that cached address for editing; otherwise it offers
 * to prefill the form from any cached billing or shipping address. createBilling and updateBilling
 * validate the fields, build a BillingAddress and run SaveBillingTask. That task sends the address
 * with the isUpdate flag and, on success, updates SessionCache and closes the screen. A
 * PASSWORD_REQUIRED reply clears the stored auth flag and sends the user to the password screen.
 */
package com.dravalor.masterpasslibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;

import java.util.List;

import app.core.AppHelper;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.payment.model.BillingAddress;
import app.payment.model.ShippingAddress;
import app.proto.PaymentProto.Response;
import app.storage.SessionCache;
import app.ui.adapters.StringSpinnerAdapter;

public class BillingAddressActivity extends AppCompatActivity {

    /**
     * In edit mode this first holds the cached instance loaded by loadBilling and is replaced by a
     * fresh copy before saving; in create mode it is built by createBilling. SaveBillingTask reads
     * whichever object is here when it runs.
     */
    private BillingAddress billingAddress;
    private Button updateButton, createButton;
    /**
     * Set by createBilling or updateBilling before validation. It decides whether alias uniqueness
     * is checked and which server call and cache update SaveBillingTask performs.
     */
    private boolean isUpdate = true;
    private CoordinatorLayout mainContent;
    private EditText cityInput, aliasInput, line1Input, line2Input, line3Input, postalCodeInput;
    private Spinner countrySpinner;
    private Spinner countySubSpinner;
    private LinearLayout countySubLayout;
    /**
     * Indexed in parallel with the countries array shown in the spinner, so a spinner position
     * maps to the code at the same index.
     */
    private String []countryCodes;
    /**
     * The same countries_sub array also feeds the subdivision spinner, so indexes found here
     * select matching spinner rows.
     */
    private String []countrySubNames;

    private void exitScreen() {
        finish();
    }

    /**
     * Alias and subdivision are not touched. If no code matches, the country selection stays
     * unchanged, and a null countryCode throws.
     */
    private void fillFromBilling(BillingAddress billingAddress) {

        cityInput.setText(billingAddress.city);
        line1Input.setText(billingAddress.line1);
        line2Input.setText(billingAddress.line2);
        line3Input.setText(billingAddress.line3);
        postalCodeInput.setText(billingAddress.postalCode);

        for(int i = 0; i < countryCodes.length; ++i)
            if(billingAddress.countryCode.equalsIgnoreCase(countryCodes[i])) {
                countrySpinner.setSelection(i);
                break;
            }
    }
    /**
     * Shipping addresses keep their code in the country field, which is compared with the same
     * code table.
     */
    private void fillFromShipping(ShippingAddress shippingAddress) {

        cityInput.setText(shippingAddress.city);
        line1Input.setText(shippingAddress.line1);
        line2Input.setText(shippingAddress.line2);
        line3Input.setText(shippingAddress.line3);
        postalCodeInput.setText(shippingAddress.postalCode);

        for(int i = 0; i < countryCodes.length; ++i)
            if(shippingAddress.country.equalsIgnoreCase(countryCodes[i])) {
                countrySpinner.setSelection(i);
                break;
            }
    }
    /**
     * Throws if findBillingAddress returns null for this id.
     */
    private void loadBilling(long billingListId) {

        billingAddress = SessionCache.findBillingAddress(billingListId);
        // The loaded address keeps its id in the field, which updateBilling later copies into the
        // saved version.
        cityInput.setText(billingAddress.city);
        aliasInput.setText(billingAddress.alias);
        line1Input.setText(billingAddress.line1);
        line2Input.setText(billingAddress.line2);
        line3Input.setText(billingAddress.line3);
        postalCodeInput.setText(String.valueOf(billingAddress.postalCode));

        //select the matching country
        for(int i = 0; i < countryCodes.length; ++i) {

            if(billingAddress.countryCode.equalsIgnoreCase(countryCodes[i])) {

                countrySpinner.setSelection(i);
                break;
            }
        }

        // Unlike the country match above, this comparison is case-sensitive.
        if(billingAddress.countryCode.equals("US")) {
            //show and select the county subdivision for US addresses
            countySubLayout.setVisibility(View.VISIBLE);
            // A null countySub throws here; when no name matches, the subdivision spinner keeps
            // its current row.
            for (int i = 0; i < countrySubNames.length; ++i) {

                if (billingAddress.countySub.equalsIgnoreCase(countrySubNames[i])) {

                    countySubSpinner.setSelection(i);
                    break;
                }
            }
        }
        else
            countySubLayout.setVisibility(View.GONE);
    }

    private boolean validateInputs() {

        String alias = aliasInput.getText().toString();

        View focusView = null;
        if(alias.length() < 1) {
            aliasInput.setError("Please enter an Alias");
            focusView = aliasInput;
        }
        else if(alias.length() >= 15) {
            aliasInput.setError("Please enter less than 15 characters");
            focusView = aliasInput;
        }
        else if(!isUpdate) {
        {
            // Uniqueness is checked only when creating, against every cached billing alias with
            // case ignored, so "Home" clashes with "home". Editing can keep an existing alias.
            for (BillingAddress b : SessionCache.billingAddresses) {
                if (b.alias.equalsIgnoreCase(aliasInput.getText().toString())) {
                    aliasInput.setError("Alias already used, must be unique");
                    focusView = aliasInput;
                    break;
                }
            }
        }
        }

        String city = cityInput.getText().toString();
        if(focusView == null)
            if (city.length() < 1) {
                cityInput.setError("Please enter a city");
                focusView = cityInput;
            }
            else if (city.length() >= 25) {
            cityInput.setError("Please enter less than 25 characters");
            focusView = cityInput;
        }

        if(focusView == null)
            if (line1Input.getText().length() < 1) {
                line1Input.setError("Required");
                focusView = line1Input;
            }
            else if (line1Input.getText().length() >= 45) {
            line1Input.setError("Please enter less than 45 characters");
            focusView = line1Input;
        }

        if(focusView == null)
            if (line2Input.getText().length() < 1) {
                line2Input.setError("Required");
                focusView = line2Input;
            }
            else if (line2Input.getText().length() >= 45) {
                line2Input.setError("Please enter less than 45 characters");
                focusView = line2Input;
            }

        if(focusView == null)
            if (line3Input.getText().length() >= 45) {
                line3Input.setError("Please enter less than 45 characters");
                focusView = line3Input;
            }

        if (focusView == null) {
            // These two checks are not chained with else, but no length can fail both.
            if (postalCodeInput.getText().length() < 1) {
                postalCodeInput.setError("Required");
                focusView = postalCodeInput;
            }
            if (postalCodeInput.getText().length() >= 15) {
                postalCodeInput.setError("Please enter less than 15 characters");
                focusView = postalCodeInput;
            }
        }
        if (focusView != null) {
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Opens a new instance of this activity without an id extra, so it starts in create mode.
     */
    public void addBilling(View v) {

         startActivity(new Intent(this, BillingAddressActivity.class));
    }
    public void createBilling(View v) {

        // isUpdate is set before validation so the alias uniqueness check runs and the task takes
        // the create path.
        isUpdate = false;
        if (BillingAddressActivity.this.validateInputs()) {

            billingAddress = new BillingAddress();
            billingAddress.alias = aliasInput.getText().toString();
            billingAddress.city = cityInput.getText().toString();
            // The selected item id is used as an index into countryCodes, so the adapter's item
            // ids must equal positions.
            billingAddress.countryCode = countryCodes[(int) countrySpinner.getSelectedItemId()];
            // The subdivision is read from its spinner even when its row is hidden.
            billingAddress.countySub = countySubSpinner.getSelectedItem().toString();
            billingAddress.line1 = line1Input.getText().toString();
            billingAddress.line2 = line2Input.getText().toString();
            billingAddress.line3 = line3Input.getText().toString();
            billingAddress.postalCode = postalCodeInput.getText().toString();

            AppHelper.hideKeyboard(BillingAddressActivity.this);
            new SaveBillingTask().execute();
        }
    }

    @Override
    public void onBackPressed() {

        // exitScreen finishes the activity, and the default back handling still runs afterwards.
        exitScreen();
        super.onBackPressed();
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if(AppHelper.gateway == null || HomeActivity.sessionData == null)
            AppHelper.initApp(this);

        // These code tables are read here so they are ready before onResume selects countries by
        // code.
        countryCodes = getResources().getStringArray(R.array.countries_code);
        countrySubNames = getResources().getStringArray(R.array.countries_sub);
        mainContent = findViewById(R.id.main_content2);
        cityInput = findViewById(R.id.city);
        aliasInput = findViewById(R.id.alias);
        line1Input = findViewById(R.id.line1);
        line2Input = findViewById(R.id.line2);
        line3Input = findViewById(R.id.line3);
        postalCodeInput = findViewById(R.id.postalCode);
        countrySpinner = findViewById(R.id.country);
        countySubSpinner = findViewById(R.id.countySub);
        countySubLayout = findViewById(R.id.countySubLayout);
        updateButton = findViewById(R.id.updateButton);
        createButton = findViewById(R.id.createButton);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            exitScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // The form is set up on the first resume only, so later resumes keep the user's unsaved
        // edits. Setting the adapters resets the spinners before edit mode loads the saved values.
        if (countrySpinner.getAdapter() != null)
            return;
        String[] countries = getResources().getStringArray(R.array.countries);
        String[] countrySub = getResources().getStringArray(R.array.countries_sub);

        // Once an adapter is set, the early return above skips this whole setup on later resumes.
        StringSpinnerAdapter countryAdapter = new StringSpinnerAdapter(this, R.layout.custom_spinner, countries);
        countrySpinner.setAdapter(countryAdapter);

        StringSpinnerAdapter countryAdapterSub = new StringSpinnerAdapter(this, R.layout.custom_spinner, countrySub);
        countySubSpinner.setAdapter(countryAdapterSub);

        if(getIntent().hasExtra("billingListId")) {

            updateButton.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.GONE);
            Bundle bundle = getIntent().getExtras();
            // The extra must be a boxed Long, or this cast fails.
            long billingListId = (Long) bundle.get("billingListId");
            loadBilling(billingListId);
        }
        else {
            List<BillingAddress> billingAddresses = SessionCache.billingAddresses;
            List<ShippingAddress> shippingAddresses = SessionCache.shippingAddresses;

            // Billing entries take indexes 0 to billingAddresses.size()-1 and shipping entries follow. The
            // click handler depends on that order.
            int total = billingAddresses.size() + shippingAddresses.size();
            if(total > 0) {

                CharSequence []addressLabels = new CharSequence[total];
                int i = 0;
                for(BillingAddress address : billingAddresses) {
                    addressLabels[i] = "Billing - " + address.alias;
                    ++i;
                }

                for(ShippingAddress address : shippingAddresses) {
                    addressLabels[i] = "Shipping - " + address.alias;
                    ++i;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                // "None" closes the dialog and leaves the form empty apart from the default
                // country.
                builder.setPositiveButton("None", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setTitle("PRE-POPULATE ADDRESS");
                builder.setItems(addressLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // For example, with 2 billing and 1 shipping address, which 2 maps to
                        // shipping index 2 - 2 = 0, and which 1 maps to billing index 1.
                        if (which >= billingAddresses.size()) {
                            ShippingAddress address = shippingAddresses.get(which - billingAddresses.size());
                            fillFromShipping(address);
                        }
                        else {
                            BillingAddress address = billingAddresses.get(which);
                            fillFromBilling(address);
                        }
                    }
                });
                builder.show();
            }

            updateButton.setVisibility(View.GONE);
            createButton.setVisibility(View.VISIBLE);

            //select the default country
            try {

                // The default position comes from a string resource. If that string is not an
                // integer, the fallback index 159 is used.
                countrySpinner.setSelection(Integer.parseInt(getString(R.string.default_country_index_full)));
            }
            catch(Exception e) {
                e.printStackTrace();
                countrySpinner.setSelection(159);
            }

            // The subdivision row starts hidden in create mode.
            countySubLayout.setVisibility(View.GONE);
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Only spinner position 183 shows the subdivision row; every other position hides
                // it.
                if(position == 183)
                    countySubLayout.setVisibility(View.VISIBLE);
                else
                    countySubLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }
    /**
     * Bound from the layout; sets update mode so validation skips the alias uniqueness check and
     * the task takes the update path.
     */
    public void updateBilling(View v) {

        isUpdate = true;
        if (validateInputs()) {

            // The edits go into a copy: the cached address changes only once the server saved them.
            long id = billingAddress.id;
            billingAddress = new BillingAddress();
            // The original id is kept so the server and the cache lookup in SaveBillingTask find
            // the same entry.
            billingAddress.id = id;
            billingAddress.alias = aliasInput.getText().toString();
            billingAddress.city = cityInput.getText().toString();
            billingAddress.countryCode = countryCodes[(int) countrySpinner.getSelectedItemId()];
            billingAddress.countySub = countySubSpinner.getSelectedItem().toString();
            billingAddress.line1 = line1Input.getText().toString();
            billingAddress.line2 = line2Input.getText().toString();
            billingAddress.line3 = line3Input.getText().toString();
            billingAddress.postalCode = postalCodeInput.getText().toString();

            AppHelper.hideKeyboard(BillingAddressActivity.this);
            new SaveBillingTask().execute();
        }
    }

    /**
     * Sends the current billingAddress to the server and, on success, applies it to SessionCache
     * before closing.
     */
    class SaveBillingTask extends AsyncTask<Void, Void, Response> {

        private AlertDialog progressDialog;
        private Exception exception;

        @Override
        protected Response doInBackground(Void... params) {
            Response response = null;
            try {
                //send the billing details to the server
                response = HomeActivity.sessionData.updateBilling(isUpdate, billingAddress);
            }
            catch(SessionExpiredException e) { exception = e; }
            catch(NetworkException e) { exception = e; }
            catch(ServerException e) { exception = e; }
            catch(ApiException e) { exception = e; }
            return response;
        }

        @Override
        protected void onPostExecute(final Response response) {

            if(AppHelper.isActivityAlive(BillingAddressActivity.this) && progressDialog.isShowing())
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            if(exception instanceof SessionExpiredException) {
                // The retry task reuses the same billingAddress and isUpdate fields, so it resends
                // identical data.
                AppHelper.showRetryPrompt(BillingAddressActivity.this, new SaveBillingTask());
                return;
            }
            else if(response != null) {
                if(response.getCode() == Response.ResultCode.SUCCESS) {
                    String msg;
                    if(isUpdate) {
                        // The cached entry with the same id is swapped for the edited copy at its
                        // position. That entry must still be in the cache, or the index is -1 and
                        // the set throws.
                        SessionCache.billingAddresses.set(SessionCache.billingAddresses.indexOf(SessionCache.findBillingAddress(billingAddress.id)), billingAddress);
                        SessionCache.verifyBillingAddressUnique(billingAddress);
                        msg = "Updated Billing Details";
                    }
                    else {
                        // A new address takes its id from the response timestamp before it is
                        // cached.
                        billingAddress.id = response.getTimestamp();
                        SessionCache.addBillingAddress(billingAddress);
                        msg = "Added New Billing Details";
                    }
                    // Summaries are rebuilt after either a create or an update.
                    SessionCache.refreshBillingSummaries();

                    // The message is shown through ProfileTabsActivity, since this screen finishes
                    // right after.
                    ProfileTabsActivity.showSnackbar(msg, Snackbar.LENGTH_INDEFINITE);
                    updateButton.setVisibility(View.VISIBLE);
                    createButton.setVisibility(View.GONE);

                    finish();
                }
                else if(response.getCode() == Response.ResultCode.PASSWORD_REQUIRED) {
                    // Clearing the stored "authed" flag means the password must be entered again;
                    // this screen and the profile tabs both close.
                    AppHelper.saveBoolean(BillingAddressActivity.this, "authed", false);

                    //go back to the password screen
                    Intent intent = new Intent(BillingAddressActivity.this, EnterPasswordActivity.class);
                    startActivity(intent);
                    finish();

                    if(ProfileTabsActivity.instance != null)
                        ProfileTabsActivity.instance.finish();
                }
                else
                    AppHelper.showSnackbarWithAction(mainContent, "Error, Please try again", Snackbar.LENGTH_INDEFINITE);
            }
            else
                AppHelper.showSnackbarWithAction(mainContent, "Error, Please try again", Snackbar.LENGTH_INDEFINITE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(AppHelper.isActivityAlive(BillingAddressActivity.this)) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BillingAddressActivity.this, R.style.AppCompatAlertDialogStyle);
                dialogBuilder.setView(R.layout.loading_dialog);
                dialogBuilder.setTitle("Updating Billing");
                dialogBuilder.setCancelable(false);
                progressDialog = dialogBuilder.create();
                progressDialog.show();
            }
        }
    }
}
