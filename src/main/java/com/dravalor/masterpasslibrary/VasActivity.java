/*
 * Collects the input a value-added-service product needs (a phone number, a bill number or free
 * text, plus an optional numeric amount), checks it and sends it to a lookup on a background task.
 * onCreate reads the product and image URL from the intent extras, picks one of three input modes
 * from the product's input type and wires the listeners. Several blocks run only when the
 * wallet_id resource matches a fixed wallet name; they replace the checkboxes with a radio segment
 * group and add inline error styling. vasValidate turns the chosen option and inputs into
 * selectedValue and extraValue, and then LookupTask queries the shared session. On success,
 * LookupTask stores the entered value under storageKey and opens the next screen. Remembered
 * numbers live in the default SharedPreferences, while screen settings such as vasType and
 * merchantName come from the named preference file.
 */
package com.dravalor.masterpasslibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import app.core.AppHelper;
import app.core.LoadingDialog;
import app.proto.PaymentProto;
import app.ui.adapters.CountrySpinnerAdapter;
import app.ui.adapters.StringSpinnerAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

import app.model.Country;
import app.model.ExtraInput;
import app.payment.error.SessionExpiredException;

public class VasActivity extends AppCompatActivity {

    /**
     * Product passed in the "product" intent extra; its input type chooses the mode, and its code
     * and profile id go into the lookup.
     */
    private ResponseBean product;
    private CoordinatorLayout mainContent;
    private EditText phoneInput, extraInput, countryCodeInput;
    private TextView amountError, numberError, vasTitle, titleToolbarText, merchantName, previousNumberText;
    private ImageView clearNumberIcon, merchantLogo, addImage;
    private Context context;
    /**
     * Value sent to the lookup. It stays "" until a validation path assigns it, and an empty value
     * makes vasValidate show "No value found" instead of looking up.
     */
    private String selectedValue = "";
    /**
     * Set only when the extra input matches the product's pattern; otherwise the lookup receives
     * "".
     */
    private String extraValue = "";
    /**
     * Preference key for remembered input. It is built from profile id and merchant name for the
     * single-value modes, and from "msisdn" plus the profile id for the number list.
     */
    private String storageKey;
    /**
     * True only for the MSISDN input type; it selects the option-based branch in vasValidate and
     * the list-saving branch after a successful lookup.
     */
    private boolean msisdnMode = false;
    private LinearLayout previousLayout, inputLayout, countryLayout, amountLayout, optionLayout, extraLayout;
    private CheckBox myNumberCheck, previousCheck, newNumberCheck;
    private Spinner previousSpinner, countrySpinner;
    /**
     * Numbers loaded for storageKey. It stays null unless MSISDN mode ran, which is what the null
     * check before the previous-number spinner listener relies on.
     */
    private ArrayList<String> savedNumbers;
    private RadioButton myNumberSegment, previousSegment, otherSegment;
    private Button lookupButton;
    /**
     * Label of the current choice, compared in vasValidate against the mynumber, previousMSIDN and
     * newMSIDN strings. Radio button texts must therefore equal those strings for the segment
     * group to reach a branch.
     */
    private String selectedSegment;
    RadioGroup segmentGroup;
    private RelativeLayout touchArea;
    /**
     * Read from the "vasImageUrl" extra; it is shown as the merchant logo, stored under
     * "merchantLogo" and passed on to the product screen.
     */
    private String imageUrl;

    /**
     * Writes the list as a JSON array string to the default SharedPreferences with apply, which
     * commits asynchronously. Only index 0 is ever skipped, so a list of 11 saves 10 entries and a
     * list of 12 saves 11.
     */
    private static void saveNumberList(final Context ctx, final String paramName, ArrayList<String> list) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        JSONArray jsonArray = new JSONArray();

        // Once more than ten numbers are stored, the oldest one is dropped
        for (int i = 0; i < list.size(); i++) {
            if (!(list.size() > 10 && i == 0)) {
                jsonArray.put(list.get(i));
            }
        }

        // An empty list writes null, which SharedPreferences treats as removing the key, so a
        // later loadNumberList returns an empty list.
        editor.putString(paramName, !list.isEmpty() ? jsonArray.toString() : null);
        editor.apply();
    }

    /**
     * Reads the JSON array string written by saveNumberList. It never returns null: a missing key
     * gives an empty list, and unparsable JSON is logged and also gives an empty list.
     */
    private static ArrayList<String> loadNumberList(final Context ctx, final String paramName) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String json = prefs.getString(paramName, null);

        ArrayList<String> arrayList = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(jsonArray.optString(i));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * Single-value counterpart to saveNumberList, used by the NUMERIC and free-text modes after a
     * successful lookup.
     */
    private static void saveString(final Context ctx, final String paramName, String value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(paramName, value);
        editor.apply();
    }

    /**
     * Returns null when nothing was stored; setText(null) on the input then leaves it empty.
     */
    private static String loadString(final Context ctx, final String paramName) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(paramName, null);
    }

    /**
     * Called only from the MSISDN branch, and it acts only on a NUMBER-type extra spec. Under the
     * matched wallet id, the lookup button starts disabled and the amount block is shown, leaving
     * the text watchers to enable the button. Otherwise the field itself is shown with the spec's
     * hint. Both cases restrict the keyboard to digits.
     */
    private void applyExtraInput(ResponseBean product) {

        if (product.getExtraInput() != null) {

            ExtraInput extraInputSpec = product.getExtraInput();
            if (extraInputSpec.getType().equalsIgnoreCase("NUMBER")) {
                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    lookupButton.setEnabled(false);
                    amountLayout.setVisibility(View.VISIBLE);
                } else {
                    extraInput.setVisibility(View.VISIBLE);
                    extraInput.setHint(extraInputSpec.getHint());
                }
                extraInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

    }

    /**
     * Uses String.matches, which requires the whole text to match the pattern. Returns true,
     * leaving extraValue unchanged, when there is no spec, the type is not NUMBER or no pattern is
     * set. On a mismatch it either shows the amount error and red box or clears the field and sets
     * the spec's error message, then returns false so vasValidate stops before the lookup.
     */
    private boolean validateExtraInput(ResponseBean product) {

        if (product.getExtraInput() != null) {
            ExtraInput extraInputSpec = product.getExtraInput();
            if (extraInputSpec.getType().equalsIgnoreCase("NUMBER")) {
                if (extraInputSpec.getPattern() != null) {
                    if (!this.extraInput.getText().toString().matches(extraInputSpec.getPattern())) {

                        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                            extraLayout.setBackgroundResource(R.drawable.bg_box_error);
                            amountError.setVisibility(View.VISIBLE);
                            amountError.setText(getString(R.string.amount_must_between));
                        } else {
                            this.extraInput.setText("");
                            this.extraInput.setError(extraInputSpec.getErrorMessage());
                        }
                        return false;
                    } else {
                        this.extraValue = this.extraInput.getText().toString();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Consumes the keyboard Done action only when the vasType preference equals the pay_your_bills
     * string; it then hides the keyboard and drops focus. Returning false in every other case lets
     * the platform apply its default action.
     */
    private boolean onPhoneEditorAction(SharedPreferences preferences, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && preferences.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_your_bills))) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
            phoneInput.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Same pattern for the amount field, but with no preference condition: any Done action hides
     * the keyboard and is consumed.
     */
    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(extraInput.getWindowToken(), 0);
            extraInput.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * On gaining focus, the amount box takes the focused or error style through
     * updateAmountBackground. On losing focus it returns to normal even while amountError is still
     * visible.
     */
    private void onAmountFocusChanged(View v, boolean hasFocus) {

        if (hasFocus) {
            this.updateAmountBackground();
        } else {
            this.extraLayout.setBackgroundResource(R.drawable.bg_box_normal);
        }

    }

    /**
     * Phone-box counterpart of onAmountFocusChanged, driven by numberError through
     * updatePhoneBackground.
     */
    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            this.updatePhoneBackground();

        } else {
            this.inputLayout.setBackgroundResource(R.drawable.bg_box_normal);

        }
    }

    /**
     * The style follows amountError's visibility: error style while the message shows, focused
     * style otherwise.
     */
    private void updateAmountBackground() {

        if (amountError.getVisibility() == View.VISIBLE) {
            this.extraLayout.setBackgroundResource(R.drawable.bg_box_error);
        } else {
            this.extraLayout.setBackgroundResource(R.drawable.bg_box_focused);
        }
    }

    private void updatePhoneBackground() {

        if (numberError.getVisibility() == View.VISIBLE) {
            this.inputLayout.setBackgroundResource(R.drawable.bg_box_error);
        } else {
            this.inputLayout.setBackgroundResource(R.drawable.bg_box_focused);
        }
    }

    /**
     * Resets both boxes to normal unless their error text is visible; used once focus leaves the
     * form, so only boxes with an error stay red.
     */
    private void updateInputBackgrounds() {
        if (amountError.getVisibility() == View.VISIBLE) {
            this.extraLayout.setBackgroundResource(R.drawable.bg_box_error);
        } else {
            this.extraLayout.setBackgroundResource(R.drawable.bg_box_normal);
        }

        if (numberError.getVisibility() == View.VISIBLE) {
            this.inputLayout.setBackgroundResource(R.drawable.bg_box_error);
        } else {
            this.inputLayout.setBackgroundResource(R.drawable.bg_box_normal);
        }
    }

    /**
     * View.hasFocus is also true when a child has focus, so touching the container while typing
     * hides the keyboard and restyles the boxes. Returning false leaves the touch unconsumed.
     */
    private boolean onLookupAreaTouch(View v, MotionEvent event) {

        if (touchArea.hasFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(touchArea.getWindowToken(), 0);
            touchArea.clearFocus();
            updateInputBackgrounds();
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        context = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Named preference file, separate from the default SharedPreferences used for stored
        // numbers; vasType, merchantName and merchantLogo are read from or written to it.
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {

            titleToolbarText = toolbar.findViewById(R.id.titleToolbar);
            titleToolbarText.setVisibility(View.VISIBLE);

            // Toolbar title is pay_bills when vasType equals pay_your_bills, and prepaid
            // otherwise.
            if (prefs.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_your_bills))) {
                titleToolbarText.setText(R.string.pay_bills);
            } else {
                titleToolbarText.setText(R.string.prepaid);
            }
        }

        amountLayout = findViewById(R.id.amountLayout);
        lookupButton = (Button) findViewById(R.id.vasLookup);
        // Both this extra and "product" are read without a check, so the starting intent must
        // carry them.
        imageUrl = (String) getIntent().getExtras().get("vasImageUrl");

        optionLayout = (LinearLayout) findViewById(R.id.optionLayout);
        segmentGroup = (RadioGroup) findViewById(R.id.segmentController);
        myNumberSegment = (RadioButton) findViewById(R.id.myNumberSegment);
        previousSegment = (RadioButton) findViewById(R.id.previousSegment);
        otherSegment = (RadioButton) findViewById(R.id.otherSegment);

        amountError = (TextView) findViewById(R.id.tvAmountError);
        numberError = (TextView) findViewById(R.id.numberError);
        vasTitle = findViewById(R.id.vasTitle);

        extraLayout = findViewById(R.id.vasExtraLayout);
        clearNumberIcon = findViewById(R.id.clearNumber);
        touchArea = findViewById(R.id.relLay);
        previousNumberText = findViewById(R.id.spnPreviousNumber);

        inputLayout = (LinearLayout) findViewById(R.id.vasInputLayout);

        merchantLogo = findViewById(R.id.merchantLogoIcon);
        merchantName = findViewById(R.id.merchantName);

        // Under the matched wallet id, the checkbox option row is hidden, and the logo and name
        // come from imageUrl and the merchantName preference.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            optionLayout.setVisibility(View.GONE);
            Glide.with(this).load(imageUrl).into(merchantLogo);
            merchantName.setText(prefs.getString("merchantName", ""));
        }

        // Default choice, matching myNumberCheck being checked later; vasValidate reads it only in
        // MSISDN mode.
        selectedSegment = getString(R.string.mynumber);
        phoneInput = (EditText) findViewById(R.id.vasInput);
        extraInput = (EditText) findViewById(R.id.vasExtraInput);
        TextView vasText = (TextView) findViewById(R.id.vasMessage);

        product = (ResponseBean) getIntent().getExtras().get("product");
        mainContent = (CoordinatorLayout) findViewById(R.id.main_content);
        TextView vasImageText = (TextView) findViewById(R.id.vasImageText);
        ImageView vasImage = (ImageView) findViewById(R.id.vasImage);
        addImage = (ImageView) findViewById(R.id.addImage);

        vasText.setText(product.getVasInputMessage());

        // The product image is fetched by ImageLoadTask rather than Glide; its caption and view
        // are hidden when the product has no image URL.
        if (product.getVasImageUrl() != null) {
            vasImageText.setVisibility(View.VISIBLE);
            vasImage.setVisibility(View.VISIBLE);
            new ImageLoadTask(vasImage).execute(product.getVasImageUrl());
        } else {

            vasImageText.setVisibility(View.GONE);
            vasImage.setVisibility(View.GONE);
        }

        // NUMERIC mode: a digits-only field prefilled with the last value stored for this profile
        // and merchant.
        if (product.getVasInputType().equalsIgnoreCase("NUMERIC")) {

            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                inputLayout.setVisibility(View.VISIBLE);
                phoneInput.setHint(getString(R.string.pay_bill_number_placeholder));
                vasTitle.setText(product.getVasInputMessage());
            }
            phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Whitespace is removed and the key is lowercased, so profile id "7" and merchant
            // "Bill Co" give "7billco", and spacing or case changes in the name reach the same
            // stored value.
            this.storageKey = (product.getVasProfileId() + product.getMerchantName()).replaceAll("\\s", "").toLowerCase();
            String storedNumericValue = loadString(this.context, this.storageKey);
            phoneInput.setText(storedNumericValue);

        } else if (product.getVasInputType().equalsIgnoreCase("MSISDN")) {

            // MSISDN mode: the number comes from the own, previous or new-number options instead
            // of the plain field.
            msisdnMode = true;

            // The key holds only the profile id, so merchants sharing a profile id share one saved
            // number list.
            this.storageKey = "msisdn" + product.getVasProfileId();

            phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            applyExtraInput(product);
            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                segmentGroup.setVisibility(View.VISIBLE);
            }
            // Hidden until the new-number checkbox or the other segment is chosen.
            phoneInput.setVisibility(View.GONE);
            previousLayout = (LinearLayout) findViewById(R.id.layout_spinner);
            countryLayout = (LinearLayout) findViewById(R.id.countryLay);
            myNumberCheck = (CheckBox) findViewById(R.id.checkBoxMyNumber);
            previousCheck = (CheckBox) findViewById(R.id.checkBoxPrevious);
            newNumberCheck = (CheckBox) findViewById(R.id.checkBoxNew);
            previousSpinner = (Spinner) findViewById(R.id.spnPrevious);
            countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
            countryCodeInput = (EditText) findViewById(R.id.countryCode);

            myNumberCheck.setVisibility(View.VISIBLE);

            // Each entry is split on commas and needs at least three fields; fields 0, 2 and 1 are
            // passed to the Country constructor in that order.
            String[] countryEntries = this.getResources().getStringArray(R.array.countrieCellCodes);

            Country[] countries = new Country[233];

            for (int index = 0; index < countryEntries.length; index++) {
                String[] fields = countryEntries[index].split(",");
                countries[index] = new Country(fields[0], fields[2], fields[1]);
            }

            CountrySpinnerAdapter adapterCountry = new CountrySpinnerAdapter(this, R.layout.item_country_drop, countries);
            countrySpinner.setAdapter(adapterCountry);

            // Selecting a country copies its dial code into countryCodeInput; vasValidate strips
            // that code from the front of a new number and prepends it to selectedValue.
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Country selectedCountry = (Country) countrySpinner.getItemAtPosition(position);
                    countryCodeInput.setText(selectedCountry.getDialCode());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The default index comes from the default_country_index string. If parsing or
            // selection throws, index 192 is used instead.
            try {
                countrySpinner.setSelection(Integer.parseInt(getString(R.string.default_country_index)));
            } catch (Exception e) {
                e.printStackTrace();
                countrySpinner.setSelection(192);
            }

            // loadNumberList never returns null here. The previous segment and checkbox appear
            // only when at least one number is saved.
            this.savedNumbers = loadNumberList(this.context, this.storageKey);

            if (savedNumbers != null && savedNumbers.size() > 0) {

                previousSegment.setVisibility(View.VISIBLE);

                previousCheck.setVisibility(View.VISIBLE);

                String[] savedNumbersList = this.savedNumbers.toArray(new String[savedNumbers.size()]);
                StringSpinnerAdapter adapter = new StringSpinnerAdapter(this.context, R.layout.custom_spinner, savedNumbersList, true);

                previousSpinner.setAdapter(adapter);

                // With items present, the spinner starts on position 0; its text is mirrored in
                // previousNumberText, which the item listener set later keeps in sync.
                previousNumberText.setText(previousSpinner.getSelectedItem().toString());

            }

            newNumberCheck.setVisibility(View.VISIBLE);

            // Checked before the listeners are attached, so none of them runs for this initial
            // state; selectedSegment already holds mynumber.
            myNumberCheck.setChecked(true);

            // The three checkboxes act as one choice: checking one sets selectedSegment and
            // unchecks the other two. That hides the previous or new-number panel through their
            // listeners when it was open. Unchecking a box without checking another leaves
            // selectedSegment at its last value.
            myNumberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedSegment = getString(R.string.mynumber);
                        previousCheck.setChecked(false);
                        newNumberCheck.setChecked(false);
                    }
                }
            });

            previousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedSegment = getString(R.string.previousMSIDN);
                        myNumberCheck.setChecked(false);
                        newNumberCheck.setChecked(false);
                        previousLayout.setVisibility(View.VISIBLE);
                    } else {
                        previousLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Checking shows the phone field, country spinner, country row and addImage;
            // unchecking hides them all again.
            newNumberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedSegment = getString(R.string.newMSIDN);
                        phoneInput.setVisibility(View.VISIBLE);
                        countrySpinner.setVisibility(View.VISIBLE);
                        previousCheck.setChecked(false);
                        myNumberCheck.setChecked(false);
                        countryLayout.setVisibility(View.VISIBLE);
                        addImage.setVisibility(View.VISIBLE);
                    } else {
                        phoneInput.setVisibility(View.GONE);
                        countrySpinner.setVisibility(View.GONE);
                        countryLayout.setVisibility(View.GONE);
                        addImage.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            // Any other input type: free text prefilled from a key built the same way as in
            // NUMERIC mode.
            phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);
            this.storageKey = (product.getVasProfileId() + product.getMerchantName()).replaceAll("\\s", "").toLowerCase();
            String storedValue = loadString(this.context, this.storageKey);
            phoneInput.setText(storedValue);
        }

        // LookupTask calls HomeActivity.sessionData, so the app is initialised here when it or the
        // gateway is missing, before any lookup can start.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("merchantLogo", imageUrl);

            editor.apply();
            // Editor, touch, focus and text listeners are attached only under the matched wallet
            // id; the other wallet keeps the platform's default behaviour.
            phoneInput.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(prefs, v, actionId, event));

            extraInput.setOnEditorActionListener((v, actionId, event) -> onAmountEditorAction(v, actionId, event));

            touchArea.setOnTouchListener((v, event) -> onLookupAreaTouch(v, event));

            extraInput.setOnFocusChangeListener((v, hasFocus) -> onAmountFocusChanged(v, hasFocus));

            phoneInput.setOnFocusChangeListener((v, hasFocus) -> onPhoneFocusChanged(v, hasFocus));

            // Any edit hides numberError. With the amount block shown, clearing the phone while
            // the amount is empty disables lookup. Typing one digit enables lookup, shows the
            // clear icon and restyles the box.
            phoneInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    numberError.setVisibility(View.GONE);

                    if (s.toString().length() == 0) {

                        if (amountLayout.getVisibility() == View.VISIBLE) {
                            if (extraInput.getText().length() == 0) {
                                lookupButton.setEnabled(false);
                            }
                        }
                    }

                    if (s.toString().length() > 0) {
                        lookupButton.setEnabled(true);
                        updatePhoneBackground();
                        clearNumberIcon.setVisibility(View.VISIBLE);
                    } else {
                        clearNumberIcon.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Hiding amountError first means updateAmountBackground always picks the focused style
            // here. With the amount block shown, typing "5" enables lookup, and deleting it while
            // the phone is also empty disables lookup again.
            extraInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    amountError.setVisibility(View.GONE);

                    updateAmountBackground();

                    if (s.toString().length() > 0) {
                        lookupButton.setEnabled(true);
                    }

                    if (amountLayout.getVisibility() == View.VISIBLE) {
                        if (s.toString().length() == 0 && phoneInput.getText().length() == 0) {
                            lookupButton.setEnabled(false);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // selectedSegment is taken from the checked button's label. The cases use
            // previousLayout, countryLayout and countrySpinner, which are found only in the MSISDN
            // branch, the only branch that shows the group.
            segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton rb = findViewById(checkedId);
                    selectedSegment = rb.getText().toString();
                    clearNumberIcon.setVisibility(View.GONE);
                    numberError.setVisibility(View.GONE);
                    switch (checkedId) {
                        case R.id.myNumberSegment:
                            previousLayout.setVisibility(View.GONE);
                            phoneInput.setVisibility(View.GONE);
                            countrySpinner.setVisibility(View.GONE);
                            inputLayout.setVisibility(View.GONE);
                            countryLayout.setVisibility(View.GONE);
                            break;
                        case R.id.previousSegment:
                            previousLayout.setVisibility(View.VISIBLE);
                            inputLayout.setVisibility(View.GONE);
                            countryLayout.setVisibility(View.GONE);
                            phoneInput.setVisibility(View.GONE);
                            countrySpinner.setVisibility(View.GONE);
                            break;
                        case R.id.otherSegment:
                            // Clearing the phone runs the phone watcher, which hides the clear
                            // icon and can disable lookup; the box is then reset to normal style.
                            phoneInput.setText("");
                            inputLayout.setVisibility(View.VISIBLE);
                            inputLayout.setBackgroundResource(R.drawable.bg_box_normal);
                            previousLayout.setVisibility(View.GONE);
                            phoneInput.setVisibility(View.VISIBLE);
                            countrySpinner.setVisibility(View.VISIBLE);
                            countryLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });

            // savedNumbers is non-null only after the MSISDN branch assigned previousSpinner, so
            // this check also keeps the listener off an unassigned spinner.
            if (savedNumbers != null) {
                previousSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        previousNumberText.setText(parent.getItemAtPosition(position).toString());

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

        }
    }

    /**
     * Empties the phone field. When the segment group is shown, it also shows the required-number
     * error and the red box at once. The View argument is not read.
     */
    public void clearNumber(View view) {
        phoneInput.setText("");
        if (segmentGroup.getVisibility() == View.VISIBLE) {
            numberError.setVisibility(View.VISIBLE);
            numberError.setText(R.string.your_phone_number_require);
            inputLayout.setBackgroundResource(R.drawable.bg_box_error);
        }
        clearNumberIcon.setVisibility(View.GONE);
    }

    /**
     * The toolbar up arrow closes this screen; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the named home activity as the root of a new task, clearing the current task, then
     * finishes this screen.
     */
    public void handleCancelButton(View view) {
        Intent intent = new Intent(this, CapitecHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Request code 5 is also the permission request code in phoneNumberLookup. On RESULT_OK, all
     * whitespace is removed from the "PHONE" extra, so "082 123 4567" becomes "0821234567", and
     * focus moves to the extra input. Other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {

            if (resultCode == RESULT_OK) {
                String phone = data.getStringExtra("PHONE");
                phoneInput.setText(phone.replaceAll("\\s+", ""));
                extraInput.requestFocus();
            }
        }
    }

    /**
     * Opens the contact picker when READ_CONTACTS is granted. Otherwise it only requests the
     * permission, and onRequestPermissionsResult calls this method again with a null view once the
     * permission is granted.
     */
    public void phoneNumberLookup(View v) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 5);

        } else {
            Intent intent = new Intent(this, SelectContactActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * A denial or an empty result array leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    phoneNumberLookup(null);
                }
                break;

        }
    }

    /**
     * Non-cancelable dialog whose only button closes it with no further action.
     */
    private void showInvalidCode(String message, String title) {

        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        alert.setMessage(message)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Builds selectedValue from the current mode, then checks the extra input, then starts
     * LookupTask. Every validation failure returns before the lookup, so no request is made until
     * all shown errors are cleared.
     */
    public void vasValidate(View v) {
        if (msisdnMode) {
            boolean error = false;
            // The own-number option sends the literal "own" rather than a number.
            if (selectedSegment.equals(getString(R.string.mynumber))) {
                selectedValue = "own";
            } else if (selectedSegment.equals(getString(R.string.previousMSIDN))) {
                // With no spinner selection, selectedValue keeps its previous content.
                if (previousSpinner.getSelectedItem() != null) {
                    selectedValue = previousSpinner.getSelectedItem().toString();
                }
            } else if (selectedSegment.equals(getString(R.string.newMSIDN))) {
                try {
                    String value = phoneInput.getText().toString();
                    // Leading zeros are stripped while keeping a lone zero: "00712345678" becomes
                    // "712345678", and "000" becomes "0" because the lookahead stops the match
                    // before the last character.
                    value = value.replaceFirst("^0+(?!$)", "");

                    // Example with dial code "12": input "012345678901" loses its zero to give
                    // "12345678901", then loses "12" to give "345678901", which has 9 digits and
                    // passes; selectedValue becomes "12345678901".
                    if (value.startsWith(countryCodeInput.getText().toString())) {

                        // The dial code is cut from the value with its leading zeros removed.
                        value = value.substring(countryCodeInput.getText().length());
                        phoneInput.setText(value);
                    }

                    if (amountLayout.getVisibility() == View.VISIBLE) {
                        // The amount must be from 5 to 500 inclusive. It is read as a double, so
                        // digits too many for an int show this error too.
                        if (extraInput.getText().toString().isEmpty()
                                || Double.parseDouble(extraInput.getText().toString()) < 5
                                || Double.parseDouble(extraInput.getText().toString()) > 500) {
                            error = true;

                            extraLayout.setBackgroundResource(R.drawable.bg_box_error);
                            amountError.setVisibility(View.VISIBLE);
                            amountError.setText(getString(R.string.amount_must_between));
                        }
                    }

                    // Bounds apply to the stripped value, so 8 to 13 digits pass. Empty input gets
                    // the required message, and any other length gets the range message.
                    if (value.length() < 8 || value.length() > 13) {
                        if (value.isEmpty()) {
                            numberError.setText(R.string.your_phone_number_require);
                        } else {
                            numberError.setText(getString(R.string.number_between_digits));
                        }
                        numberError.setVisibility(View.VISIBLE);
                        inputLayout.setBackgroundResource(R.drawable.bg_box_error);
                        error = true;
                    }
                    // Returns only after both checks, so amount and number errors can show
                    // together.
                    if (error) {
                        return;
                    }
                    selectedValue = countryCodeInput.getText().toString() + value;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No option label matched; the method still continues below with whatever
                // selectedValue holds.
                AppHelper.showSnackbar(mainContent, "Please select one option", Snackbar.LENGTH_LONG);
            }
        } else {
            // Non-MSISDN modes reject empty input inline; otherwise the raw text is sent as typed,
            // without trimming.
            if (phoneInput.getText().length() < 1) {
                numberError.setText(getString(R.string.please_enter_value));
                numberError.setVisibility(View.VISIBLE);
                inputLayout.setBackgroundResource(R.drawable.bg_box_error);
                return;
            }
            selectedValue = phoneInput.getText().toString();
        }
        // Runs after the main value is built; validateExtraInput is also what fills extraValue, so
        // skipping it leaves extraValue at "".
        if (product.getExtraInput() != null) {
            boolean valid = validateExtraInput(product);
            if (!valid) {
                return;
            }
        }
        AppHelper.hideKeyboard(this);

        // An empty selectedValue shows a snackbar instead of starting a lookup.
        if (selectedValue.length() > 0) {
            new LookupTask().execute();
        } else {
            AppHelper.showSnackbar(mainContent, "No value found", Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Downloads and decodes the image off the main thread, then sets it on the main thread in
     * onPostExecute. Any failure is logged and yields null, so the view receives a null bitmap and
     * shows no image.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String urlOfImage = params[0];
            Bitmap logoBitmap = null;
            try {
                InputStream is = new URL(urlOfImage).openStream();
                logoBitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return logoBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            this.imageView.setImageBitmap(result);
        }
    }

    /**
     * Calls queryVas with the product code, selectedValue, profile id and extraValue off the main
     * thread, behind a loading dialog. The retry path passes a new instance because an AsyncTask
     * instance can run only once.
     */
    class LookupTask extends AsyncTask<Void, Void, PaymentProto.LookupResponse> {
        private LoadingDialog progressDialog;
        private Exception error;

        @Override
        protected PaymentProto.LookupResponse doInBackground(Void... params) {

            try {
                return HomeActivity.sessionData.queryVas(product.getCode(), selectedValue, product.getVasProfileId(), extraValue);
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is kept so onPostExecute can tell a session expiry from other
                // failures.
                error = e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created only while the activity is alive, and onPostExecute dismisses
            // it under the same check.
            if (AppHelper.isActivityAlive(VasActivity.this)) {
                progressDialog = new LoadingDialog(VasActivity.this);
                progressDialog.showLoading("Contacting " + product.getMerchantName(), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
            }
        }

        @Override
        protected void onPostExecute(PaymentProto.LookupResponse result) {
            if (AppHelper.isActivityAlive(VasActivity.this)) {
                try {
                    progressDialog.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A session expiry only shows the retry prompt; neither the result dialog nor
            // navigation follows.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(VasActivity.this, new LookupTask());
                return;
            }

            if (result != null) {

                if (result.getSuccess()) {
                    // This local shadows the product field, so the next screen receives the built
                    // response while the lookup itself used the incoming product.
                    ResponseBean product = AppHelper.buildResponse(result.getFirstDetail());

                    // A "SELECT_ACCOUNT" message sends the built product to account selection
                    // without storing the entered value.
                    if ("SELECT_ACCOUNT".equalsIgnoreCase(result.getMessage())) {
                        Intent nextIntent = new Intent(VasActivity.this, SelectAccountActivity.class);
                        nextIntent.putExtra("product", product);
                        startActivity(nextIntent);
                    } else {

                        // Input is remembered only after a successful lookup. New numbers are
                        // appended and then deduplicated with LinkedHashSet, which keeps
                        // first-seen order, so [A, B] plus B stays [A, B]. With ten numbers saved,
                        // an eleventh distinct one makes saveNumberList drop the first.
                        // Single-value modes overwrite their key.
                        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                            if (msisdnMode && selectedSegment.equals(getString(R.string.newMSIDN))) {
                                savedNumbers.add(selectedValue);
                                saveNumberList(context, storageKey, new ArrayList<>(new LinkedHashSet<>(savedNumbers)));
                            } else if (!msisdnMode) {
                                saveString(context, storageKey, selectedValue);
                            }
                        } else {
                            // Outside the matched wallet id, the new-number checkbox, not
                            // selectedSegment, decides whether the number is stored.
                            if (msisdnMode && newNumberCheck.isChecked()) {
                                savedNumbers.add(selectedValue);
                                saveNumberList(context, storageKey, new ArrayList<>(new LinkedHashSet<>(savedNumbers)));
                            } else if (!msisdnMode) {
                                saveString(context, storageKey, selectedValue);
                            }
                        }
                        Intent nextIntent = new Intent(VasActivity.this, ProductDialogActivity.class);
                        nextIntent.putExtra("vasImageUrl", imageUrl);
                        nextIntent.putExtra("product", product);
                        startActivity(nextIntent);
                    }
                } else {
                    // The dialog uses the server message as its body and the activity's merchant
                    // name as its title.
                    showInvalidCode(result.getMessage(), product.getMerchantName());
                }
            } else {
                // A null result that is not a session expiry shows the network error dialog.
                showInvalidCode(getString(R.string.network_error), product.getMerchantName());
            }
        }
    }
}
