/*
 * Lets the user add a new shipping address or edit one already held in SessionCache, then sends it
 * to the server and updates the cache. onResume builds the form once. With a "shippingListId"
 * extra it loads that address and shows the update button and the plain recipient phone field;
 * otherwise it offers cached billing and shipping addresses as templates and shows the create
 * button with a dial-code picker and mobile field. createShipping and updateShipping set the
 * shared updating flag, validate with validateForm, build editingAddress and start
 * SubmitShippingTask, which reads both on a background thread and, on success, writes the address
 * into SessionCache before finishing.
 */
package com.dravalor.masterpasslibrary;

import android.app.Activity;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;

import app.proto.PaymentProto;
import app.ui.adapters.CountrySpinnerAdapter;
import app.ui.adapters.StringSpinnerAdapter;
import app.model.Country;
import app.storage.SessionCache;
import app.core.AppHelper;
import app.payment.model.BillingAddress;
import app.payment.model.Contact;
import app.payment.model.ShippingAddress;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

import java.util.List;

public class ShippingAddressActivity extends AppCompatActivity {
    private Spinner countrySpinner, countySubSpinner;
    private LinearLayout countySubLayout;
    private EditText addressLine1, addressLine2, addressLine3, city, postalCode, recipientName, recipientPhone, alias;
    private EditText mobileNumber, dialCodeInput;
    private Spinner dialCodeSpinner;
    private Button updateButton, createButton;
    /**
     * The address being edited or built. It is replaced by a fresh object before every submit, and
     * SubmitShippingTask sends whatever it holds when the task runs.
     */
    private ShippingAddress editingAddress;
    /**
     * Loaded in onCreate. countryCodes is indexed by the country spinner's position, so its array
     * must stay in the same order as the countries array shown in that spinner.
     */
    private String[] countryCodes, countySubNames;
    /**
     * True means edit mode. createShipping and updateShipping set it before validating.
     * validateForm uses it to choose which phone field to check and whether alias uniqueness
     * applies, and the task uses it to choose between replacing and adding in the cache.
     */
    private boolean updating = true;
    private LinearLayout mobileNumberLayout;
    private CoordinatorLayout mainContent;

    /**
     * Looks the address up by id in SessionCache and copies its stored fields into the form. The
     * country is matched case-insensitively against countryCodes, and a code with no match leaves
     * the spinner's current selection.
     */
    private void loadShipping(long id) {
        editingAddress = SessionCache.findShippingAddress(id);

        city.setText(editingAddress.city);
        alias.setText(editingAddress.alias);
        addressLine1.setText(editingAddress.line1);
        addressLine2.setText(editingAddress.line2);
        addressLine3.setText(editingAddress.line3);
        postalCode.setText(editingAddress.postalCode);
        recipientName.setText(editingAddress.recipientName);
        recipientPhone.setText(editingAddress.recipientPhone);

        for (int i = 0; i < countryCodes.length; i++)
            if (editingAddress.country.equalsIgnoreCase(countryCodes[i])) {
                countrySpinner.setSelection(i);
                break;
            }

        // The subdivision row is shown only for the exact, case-sensitive code "US". Its spinner
        // is set by matching the stored subdivision name against countySubNames.
        if (editingAddress.country.equals("US")) {
            countySubLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < countySubNames.length; i++)
                if (editingAddress.countrySubdivision.equalsIgnoreCase(countySubNames[i])) {
                    countySubSpinner.setSelection(i);
                    break;
                }
        } else
            countySubLayout.setVisibility(View.GONE);
    }

    private void close() {
        finish();
    }

    private boolean validateForm() {
        View focusView = null;

        if (alias.getText().length() < 1) {
            alias.setError("Please enter an Alias");
            focusView = alias;
        } else if (alias.getText().length() >= 15) {
            alias.setError("Please enter less than 15 characters");
            focusView = alias;
        } else if (!updating && aliasInUse(alias.getText().toString())) {
            alias.setError("Alias already used, must be unique");
            focusView = alias;
        } else if (addressLine1.getText().length() < 1) {
            addressLine1.setError("Required");
            focusView = addressLine1;
        } else if (addressLine1.getText().length() >= 45) {
            addressLine1.setError("Please enter less than 45 characters");
            focusView = addressLine1;
        } else if (addressLine2.getText().length() < 1) {
            addressLine2.setError("Required");
            focusView = addressLine2;
        } else if (addressLine2.getText().length() >= 45) {
            addressLine2.setError("Please enter less than 45 characters");
            focusView = addressLine2;
        } else if (addressLine3.getText().length() >= 45) {
            addressLine3.setError("Please enter less than 45 characters");
            focusView = addressLine3;
        } else if (city.getText().length() < 1) {
            city.setError("Please enter a city");
            focusView = city;
        } else if (city.getText().length() >= 25) {
            city.setError("Please enter less than 25 characters");
            focusView = city;
        } else if (postalCode.getText().length() < 1) {
            postalCode.setError("Required");
            focusView = postalCode;
        } else if (postalCode.getText().length() >= 15) {
            postalCode.setError("Please enter less than 15 characters");
            focusView = postalCode;
        } else if (recipientName.getText().length() < 1) {
            recipientName.setError("Required");
            focusView = recipientName;
        } else if (recipientName.getText().length() >= 45) {
            recipientName.setError("Please enter less than 12 characters");
            focusView = recipientName;
        } else if (updating) {
            if (recipientPhone.getText().length() < 1) {
                recipientPhone.setError("Required");
                focusView = recipientPhone;
            } else if (recipientPhone.getText().length() >= 15) {
                recipientPhone.setError("Please enter less than 15 characters");
                focusView = recipientPhone;
            } else {
                return true;
            }
        } else {
            String mobile = mobileNumber.getText().toString();
            // Strip a dial code typed into the number field itself
            if (mobile.startsWith(dialCodeInput.getText().toString())) {
                String cleanNumber = mobileNumber.getText().toString().substring(dialCodeInput.getText().toString().length());
                mobileNumber.setText(cleanNumber);
                mobile = cleanNumber;
            }
            // After stripping, the number must be 8 to 13 characters long.
            if (mobile.length() < 8) {
                mobileNumber.setError("Invalid mobile number, too short");
                focusView = mobileNumber;
            } else if (mobile.length() >= 14) {
                mobileNumber.setError("Invalid mobile number, too long");
                focusView = mobileNumber;
            } else {
                return true;
            }
        }

        if (focusView != null) {
            focusView.requestFocus();
        }

        return false;
    }

    /**
     * Compares case-insensitively against every cached shipping alias, so "Home" clashes with an
     * existing "home".
     */
    private boolean aliasInUse(String value) {
        for (ShippingAddress shipping : SessionCache.shippingAddresses) {
            if (shipping.alias.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a new instance of this screen without the "shippingListId" extra, so it starts in
     * create mode.
     */
    public void addShipping(View v) {
        Intent i = new Intent(this, ShippingAddressActivity.class);
        startActivity(i);
    }

    /**
     * Builds an address with no id. The id is assigned from the server response in onPostExecute.
     */
    public void createShipping(View v) {
        updating = false;

        if (validateForm()) {
            editingAddress = new ShippingAddress();

            editingAddress.alias = alias.getText().toString();
            editingAddress.city = city.getText().toString();
            // The spinner's selected item id is used as an index into countryCodes. The
            // subdivision is read from its spinner even when its row is hidden.
            editingAddress.country = countryCodes[(int) countrySpinner.getSelectedItemId()];
            editingAddress.countrySubdivision = countySubSpinner.getSelectedItem().toString();
            editingAddress.line1 = addressLine1.getText().toString();
            editingAddress.line2 = addressLine2.getText().toString();
            editingAddress.line3 = addressLine3.getText().toString();
            editingAddress.postalCode = postalCode.getText().toString();
            editingAddress.recipientName = recipientName.getText().toString();
            // Leading zeros are dropped before the dial code is prefixed. For example, "+27" and
            // "0821234567" give "+27821234567".
            String textWithoutLeadingZeros = mobileNumber.getText().toString().replaceAll("^0*", "");

            editingAddress.recipientPhone = dialCodeInput.getText().toString() + textWithoutLeadingZeros;

            AppHelper.hideKeyboard(this);
            // The task reads updating and editingAddress when it runs, so both must be set before
            // execute.
            new SubmitShippingTask().execute();
        }
    }

    public void updateShipping(View v) {
        // Copies the loaded editingAddress's id for the update; the cached address changes only
        // once the server saved the edits.
        updating = true;

        if (validateForm()) {
            long id = editingAddress.id;
            editingAddress = new ShippingAddress();
            editingAddress.id = id;
            editingAddress.alias = alias.getText().toString();
            editingAddress.city = city.getText().toString();
            editingAddress.country = countryCodes[(int) countrySpinner.getSelectedItemId()];
            editingAddress.countrySubdivision = countySubSpinner.getSelectedItem().toString();
            editingAddress.line1 = addressLine1.getText().toString();
            editingAddress.line2 = addressLine2.getText().toString();
            editingAddress.line3 = addressLine3.getText().toString();
            editingAddress.postalCode = postalCode.getText().toString();
            editingAddress.recipientName = recipientName.getText().toString();
            // In edit mode the phone is saved exactly as typed, with no dial code added and no
            // zeros removed.
            editingAddress.recipientPhone = recipientPhone.getText().toString();

            AppHelper.hideKeyboard(this);
            new SubmitShippingTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        close();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Calls AppHelper.initApp when either static value is null. The submit task later calls
        // HomeActivity.sessionData directly.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        // Loaded here, before onResume, so loadShipping, the fill methods and the submit methods
        // can index them.
        countryCodes = getResources().getStringArray(R.array.countries_code);
        countySubNames = getResources().getStringArray(R.array.countries_sub);

        // Views are only looked up here. Adapters, listeners and the mode-dependent visibility are
        // set in onResume.
        mainContent = findViewById(R.id.main_content2);
        mobileNumber = findViewById(R.id.msisdn);
        dialCodeSpinner = findViewById(R.id.countrySpinner);
        dialCodeInput = findViewById(R.id.countryCode);
        mobileNumberLayout = findViewById(R.id.newMsisdn);

        city = findViewById(R.id.city);
        alias = findViewById(R.id.alias);
        addressLine1 = findViewById(R.id.line1);
        addressLine2 = findViewById(R.id.line2);
        addressLine3 = findViewById(R.id.line3);
        postalCode = findViewById(R.id.postalCode);
        countrySpinner = findViewById(R.id.country);
        countySubSpinner = findViewById(R.id.countySub);
        countySubLayout = findViewById(R.id.countySubLayout);
        recipientName = findViewById(R.id.recipientName);
        recipientPhone = findViewById(R.id.recipientPhoneNumber);
        updateButton = findViewById(R.id.updateButton);
        createButton = findViewById(R.id.createButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes the screen without saving.
        if (id == android.R.id.home) {
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The form is set up on the first resume only, so later resumes keep the user's unsaved
        // entries and choices.
        if (countrySpinner.getAdapter() != null) {
            return;
        }
        String[] countries = getResources().getStringArray(R.array.countries);
        String[] countrySub = getResources().getStringArray(R.array.countries_sub);
        countrySpinner.setAdapter(new StringSpinnerAdapter(this, R.layout.custom_spinner, countries));
        countySubSpinner.setAdapter(new StringSpinnerAdapter(this, R.layout.custom_spinner, countrySub));

        // The extra is read and cast to Long, so the caller must store it as a long.
        if (getIntent().hasExtra("shippingListId")) {
            updateButton.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.GONE);
            recipientPhone.setVisibility(View.VISIBLE);
            mobileNumberLayout.setVisibility(View.GONE);
            // Runs after the country adapter is set, because it selects positions in that spinner.
            loadShipping((Long) getIntent().getExtras().get("shippingListId"));
        } else {
            //Offer existing billing and shipping addresses to pre-populate the form
            final List<BillingAddress> billingList = SessionCache.billingAddresses;
            final List<ShippingAddress> shippingList = SessionCache.shippingAddresses;
            int totalSize = billingList.size() + shippingList.size();

            // Billing entries come first in the list, then shipping ones. Choosing "None" only
            // dismisses the dialog and leaves the form empty.
            if (totalSize > 0) {
                CharSequence[] addressLabels = new CharSequence[totalSize];
                int index = 0;
                for (BillingAddress address : billingList) {
                    addressLabels[index++] = "Billing - " + address.alias;
                }

                for (ShippingAddress shipping : shippingList) {
                    addressLabels[index++] = "Shipping - " + shipping.alias;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ShippingAddressActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setPositiveButton("None", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setTitle("PRE-POPULATE ADDRESS");
                builder.setItems(addressLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, with 2 billing and 3 shipping addresses, tapping item 3
                        // maps to shippingList.get(1).
                        if (which >= billingList.size()) {
                            fillFromShipping(shippingList.get(which - billingList.size()));
                        } else {
                            fillFromBilling(billingList.get(which));
                        }
                    }
                });
                builder.show();
            }

            updateButton.setVisibility(View.GONE);
            createButton.setVisibility(View.VISIBLE);
            recipientPhone.setVisibility(View.GONE);
            mobileNumberLayout.setVisibility(View.VISIBLE);

            String[] countriesCells = getResources().getStringArray(R.array.countrieCellCodes);
            // Each countrieCellCodes entry is a comma-separated record. Its first, third and
            // second fields are passed to Country in that order.
            Country[] spinnerCountries = new Country[233];
            for (int i = 0; i < countriesCells.length; i++) {
                String[] splitCountries = countriesCells[i].split(",");
                spinnerCountries[i] = new Country(splitCountries[0], splitCountries[2], splitCountries[1]);
            }

            CountrySpinnerAdapter dialCodeAdapter = new CountrySpinnerAdapter(this, R.layout.item_country_drop, spinnerCountries);
            dialCodeSpinner.setAdapter(dialCodeAdapter);
            dialCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The chosen country's dial code goes into dialCodeInput, which validateForm
                    // strips and createShipping prefixes. Focus then moves to the number.
                    Country selectedCountry = (Country) dialCodeSpinner.getItemAtPosition(i);
                    dialCodeInput.setText(selectedCountry.getDialCode());
                    mobileNumber.requestFocus();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //set selected index
            try {
                // The default positions come from string resources. If reading or parsing one
                // throws, a fixed fallback index is used instead.
                dialCodeSpinner.setSelection(Integer.parseInt(getString(R.string.default_country_index)));
            } catch (Exception ex) {
                ex.printStackTrace();
                dialCodeSpinner.setSelection(192);
            }

            try {
                countrySpinner.setSelection(Integer.parseInt(getString(R.string.default_country_index_full)));
            } catch (Exception ex) {
                ex.printStackTrace();
                countrySpinner.setSelection(159);
            }

            // In create mode the subdivision row starts hidden until the country listener below
            // shows it.
            countySubLayout.setVisibility(View.GONE);
        }

        // Registered in both modes after the initial selection. It shows the subdivision row only
        // when position 183 is selected.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 183) {
                    countySubLayout.setVisibility(View.VISIBLE);
                } else {
                    countySubLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Copies the address lines, city and postal code, and takes the recipient name and phone from
     * the cached contact when one exists. The alias and subdivision are not copied, so a new
     * unique alias must still be typed.
     */
    private void fillFromBilling(BillingAddress address) {
        city.setText(address.city);
        addressLine1.setText(address.line1);
        addressLine2.setText(address.line2);
        addressLine3.setText(address.line3);
        postalCode.setText(address.postalCode);
        Contact c = SessionCache.contact;
        if (c != null) {
            recipientName.setText(c.firstName + " " + c.lastName);
            recipientPhone.setText(c.phoneNumber);
        }

        for (int i = 0; i < countryCodes.length; i++)
            if (address.countryCode.equalsIgnoreCase(countryCodes[i])) {
                countrySpinner.setSelection(i);
                break;
            }
    }

    /**
     * Also copies the recipient name and phone from the chosen shipping address. The alias is left
     * blank, because create mode requires a unique one.
     */
    private void fillFromShipping(ShippingAddress address) {
        city.setText(address.city);
        addressLine1.setText(address.line1);
        addressLine2.setText(address.line2);
        addressLine3.setText(address.line3);
        postalCode.setText(address.postalCode);
        recipientName.setText(address.recipientName);
        recipientPhone.setText(address.recipientPhone);

        for (int i = 0; i < countryCodes.length; i++)
            if (address.country.equalsIgnoreCase(countryCodes[i])) {
                countrySpinner.setSelection(i);
                break;
            }
    }

    /**
     * Sends editingAddress to the server, with the updating flag choosing between update and
     * create, and then applies the result to SessionCache and the UI.
     */
    class SubmitShippingTask extends AsyncTask < Void, Void, PaymentProto.Response > {
        private AlertDialog progressDialog;
        private Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The blocking, non-cancelable dialog is shown only when the activity is still alive.
            if (AppHelper.isActivityAlive(ShippingAddressActivity.this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShippingAddressActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setView(R.layout.loading_dialog);
                builder.setTitle("Updating Shipping");
                builder.setCancelable(false);
                progressDialog = builder.create();
                progressDialog.show();
            }
        }

        @Override
        protected PaymentProto.Response doInBackground(Void...
            params) {
            try {
                // Any exception is kept in error and the task returns null. onPostExecute then
                // handles session expiry, and shows the generic error for other errors.
                return HomeActivity.sessionData.updateShipping(updating, editingAddress);
            } catch (SessionExpiredException ex) {
                error = ex;
            } catch (NetworkException ex) {
                error = ex;
            } catch (ServerException ex) {
                error = ex;
            } catch (ApiException ex) {
                error = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.Response gatewayResponse) {
            if (AppHelper.isActivityAlive(ShippingAddressActivity.this) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (error instanceof SessionExpiredException) {
                // A fresh task is needed because an AsyncTask instance can be executed only once.
                // The retry sends the same updating flag and editingAddress.
                AppHelper.showRetryPrompt(ShippingAddressActivity.this, new SubmitShippingTask());
                return;
            }
            if (gatewayResponse != null) {
                if (gatewayResponse.getCode() == PaymentProto.Response.ResultCode.SUCCESS) {
                    String messageText;
                    if (updating) {
                        // Replaces the cached entry that has the same id, at its position in the
                        // list, and then calls verifyShippingAddressUnique on the edited address.
                        SessionCache.shippingAddresses.set(SessionCache.shippingAddresses.indexOf(SessionCache.findShippingAddress(editingAddress.id)), editingAddress);
                        SessionCache.verifyShippingAddressUnique(editingAddress);
                        messageText = "Updated Shipping Details";
                    } else {
                        // A new address takes its id from the response timestamp.
                        editingAddress.id = gatewayResponse.getTimestamp();
                        SessionCache.addShippingAddress(editingAddress);
                        messageText = "Added New Shipping Details";
                    }
                    SessionCache.refreshShippingSummaries();

                    // The message is shown through ProfileTabsActivity, because this screen
                    // finishes right after.
                    ProfileTabsActivity.showSnackbar(messageText, Snackbar.LENGTH_INDEFINITE);
                    updateButton.setVisibility(View.VISIBLE);
                    createButton.setVisibility(View.GONE);
                    finish();
                } else if (gatewayResponse.getCode() == PaymentProto.Response.ResultCode.PASSWORD_REQUIRED) {
                    // Clears the saved "authed" flag and opens the password screen. It then
                    // finishes this screen and the profile tabs instance, if one exists.
                    AppHelper.saveBoolean(ShippingAddressActivity.this, "authed", false);
                    Intent i = new Intent(ShippingAddressActivity.this, EnterPasswordActivity.class);
                    startActivity(i);
                    finish();
                    Activity profileTabs = ProfileTabsActivity.instance;

                    if (profileTabs != null) {
                        profileTabs.finish();
                    }
                } else {
                    AppHelper.showSnackbarWithAction(mainContent, "Error, Please try again", Snackbar.LENGTH_INDEFINITE);
                }
            } else {
                // A null response means the call threw something other than session expiry. The
                // form stays open so the user can submit again.
                AppHelper.showSnackbarWithAction(mainContent, "Error, Please try again", Snackbar.LENGTH_INDEFINITE);
            }
        }
    }

}
