/*
 * Shows a product purchase form inside a non-cancelable AlertDialog hosted by this activity. It
 * collects amount, tip, extra input, extra reference and contact, billing and shipping choices,
 * validates them, and passes the ResponseBean to a PIN, secure-code or card-authentication screen.
 * onCreate reads the product from the intent, shows the dialog, binds the views and builds the
 * extra-input widget once. onResume refreshes the default card, card count, contact and addresses
 * and rebinds the buttons, so purchaseNow works from what the last resume stored. The public
 * static fields let code outside this class see whether the screen is showing, reach the latest
 * instance and reach the date label.
 */
package com.dravalor.masterpasslibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.core.AmountTextWatcher;
import app.core.AppHelper;
import app.core.ProductDatePickerFragment;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Card;
import app.model.ExtraInput;

import app.model.Address;

public class ProductDialogActivity extends AppCompatActivity {
    private Button submitButton;
    private Button cancelButton;
    private TextView productTitleText;
    private TextView amountTitleText;
    private TextView merchantText;
    private TextView variableCurrencyText;
    private TextView extraReferenceTitleText;
    private TextView cardNumberText;
    private TextView cardNameText;
    private TextView contactContentText;
    private TextView tipTitleText;
    private EditText extraReferenceField;
    private EditText amountField;
    private EditText tipAmountField;
    private LinearLayout variableLayout;
    private LinearLayout extraReferenceLayout;
    private LinearLayout tipLayout;
    private TextView tipCurrencyText;

    private CardView contactLayout;
    private TextView billingAliasText;
    private CardView billingLayout;

    private TextView shippingAliasText;
    private CardView shippingLayout;

    private TextView extraInputLabel;
    /**
     * Static so code outside the activity can reach the date label; validateExtraInput reads its
     * text for the DATE type, and each onCreate rebinds it to the newest dialog view.
     */
    public static TextView dateText;
    private EditText extraInputField;
    private Spinner extraInputSpinner;
    private LinearLayout dateLayout;
    private LinearLayout spinnerLayout;

    /**
     * Looked up on each resume when the product requests shipping; null makes purchaseNow stop
     * with a snackbar.
     */
    private Address shippingAddress;
    /**
     * Looked up on each resume when the product requests billing; null makes purchaseNow stop with
     * a snackbar.
     */
    private Address billingAddress;

    private ImageView cardImage;
    /**
     * Set true in onCreate and false in onDestroy; one flag shared by every instance of the class.
     */
    public static boolean isShowing;
    /**
     * Holds the most recently created instance, assigned in onCreate.
     */
    public static ProductDialogActivity instance;

    /**
     * Contact name copied from SessionCache on each resume; purchaseNow treats null as missing
     * contact details.
     */
    private String contactText;
    private AlertDialog dialog;
    private View dialogView;

    private ResponseBean product;
    /**
     * Formatting watcher on the amount field, kept in a field so onResume can bind it to this
     * activity when the tip is a percentage.
     */
    private AmountTextWatcher amountWatcher;
    /**
     * Default card and total stored cards, both captured in onResume; purchaseNow sends the user
     * to add a card when either shows none.
     */
    private Card card;
    private int cardCount;

    /**
     * Builds the extra-input widget from the product's ExtraInput type, compared
     * case-insensitively. TEXT, EMAIL and MSISDN use the text field, NUMBER a numeric field,
     * DROPDOWN the spinner and DATE the date row; any other type shows only the label. With no
     * ExtraInput nothing is shown.
     */
    private void fillExtraInput(ResponseBean product) {
        if (product.getExtraInput() != null) {
            ExtraInput extraInput = product.getExtraInput();
            extraInputLabel.setVisibility(View.VISIBLE);
            extraInputLabel.setText(extraInput.getLabel());
            if (extraInput.getType().equalsIgnoreCase("TEXT") || extraInput.getType().equalsIgnoreCase("EMAIL") || extraInput.getType().equalsIgnoreCase("MSISDN")) {
                extraInputField.setVisibility(View.VISIBLE);

                // The TEXT class is set first; the EMAIL and MSISDN checks further down replace it
                // afterwards.
                extraInputField.setInputType(InputType.TYPE_CLASS_TEXT);
                // A hint wins over a value here: the value is written as field text only when
                // there is no hint, and the value branch below writes the text anyway.
                if (extraInput.getHint() != null) {
                    extraInputField.setHint(extraInput.getHint());
                } else if (extraInput.getValue() != null) {
                    extraInputField.setText(extraInput.getValue());
                } else {
                    extraInputField.setHint(extraInput.getLabel());
                }

                // Any preset value turns the field into a scrolling box of 3 to 4 lines whose text
                // is the value with contact placeholders filled in, replacing whatever text was
                // written above.
                if (extraInput.getValue() != null) {
                    extraInputField.setSingleLine(false);
                    extraInputField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    extraInputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    extraInputField.setLines(3);
                    extraInputField.setMaxLines(4);
                    extraInputField.setVerticalScrollBarEnabled(true);
                    extraInputField.setMovementMethod(ScrollingMovementMethod.getInstance());
                    extraInputField.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                    extraInputField.setText(fillPlaceholders(extraInput.getValue()));
                } else {
                    extraInputField.setSingleLine(true);
                    // setHeight takes pixels, so the single-line field is 45 px tall whatever the
                    // screen density.
                    extraInputField.setHeight(45);
                    extraInputField.setMaxLines(1);
                }

                if (extraInput.getType().equalsIgnoreCase("EMAIL")) {
                    // This replaces the input type chosen above, including the multi-line flags
                    // set when a value is given.
                    extraInputField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                }
                if (extraInput.getType().equalsIgnoreCase("MSISDN")) {
                    extraInputField.setInputType(InputType.TYPE_CLASS_PHONE);

                }
            } else if (extraInput.getType().equalsIgnoreCase("NUMBER")) {
                extraInputField.setVisibility(View.VISIBLE);
                extraInputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (extraInput.getHint() != null) {
                    extraInputField.setHint(extraInput.getHint());
                } else {
                    extraInputField.setHint(extraInput.getLabel());
                }
            } else if (extraInput.getType().equalsIgnoreCase("DROPDOWN")) {
                spinnerLayout.setVisibility(View.VISIBLE);
                // The value is a comma-separated list: "A,B,C" gives [Tap to choose, A, B, C], and
                // spaces after commas stay in the items. Position 0 is the placeholder that
                // validateExtraInput rejects.
                List<String> items = new ArrayList<>(Arrays.asList(extraInput.getValue().split(",")));
                items.add(0, "Tap to choose");
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                extraInputSpinner.setAdapter(dataAdapter);

                if (extraInput.getHint() != null) {
                    // The hint preselects an item; getPosition returns -1 when the hint matches no
                    // item exactly.
                    extraInputSpinner.setSelection(dataAdapter.getPosition(extraInput.getHint()));
                }
            } else if (extraInput.getType().equalsIgnoreCase("DATE")) {
                // DATE only shows the row here; dateText is read and checked later in
                // validateExtraInput.
                dateLayout.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Checks the amount field against the product's minimum and maximum, both inclusive: with 10
     * and 500, 9.99 fails, 10 and 500 pass and 500.01 fails. The message uses doubleValue, so a
     * minimum of 10 reads as "R 10.0". Any parse or lookup exception is printed and the amount
     * counts as valid, so an empty field returns true.
     */
    private boolean validateAmount() {
        try {
            double val = Double.parseDouble(amountField.getText().toString());
            if (product.getAmountOptions().getMinimum().doubleValue() > val) {
                amountField.setError("Amount should be more than R " + product.getAmountOptions().getMinimum().doubleValue());
                return false;
            } else if (product.getAmountOptions().getMaximum().doubleValue() < val) {
                amountField.setError("Amount should be less than R " + product.getAmountOptions().getMaximum().doubleValue());
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Follows fillExtraInput's type dispatch. It returns false after marking the failing widget;
     * on success it stores the entered value in the product through storeExtraReference. A missing
     * ExtraInput or an unknown type passes without storing anything.
     */
    private boolean validateExtraInput(ResponseBean product) {
        if (product.getExtraInput() != null) {
            ExtraInput extraInput = product.getExtraInput();
            if (extraInput.getType().equalsIgnoreCase("TEXT") || extraInput.getType().equalsIgnoreCase("EMAIL") || extraInput.getType().equalsIgnoreCase("MSISDN")) {
                // More than 45 characters shows an error and fails validation.
                if (extraInputField.getText().length() > 45) {
                    extraInputField.setError("Characters should be less than 45.");
                    return false;
                }
                // String.matches needs the whole text to match the pattern; a mismatch clears the
                // field before showing the product's error message. With a pattern the empty check
                // below is skipped, so an empty field passes only if the pattern accepts an empty
                // string.
                if (extraInput.getPattern() != null) {
                    if (!extraInputField.getText().toString().matches(extraInput.getPattern())) {
                        extraInputField.setText("");
                        extraInputField.setError(extraInput.getErrorMessage());
                        return false;
                    }
                } else {
                    if (extraInputField.getText().toString().isEmpty()) {
                        extraInputField.setError("Please enter a value");
                        return false;
                    }
                }
                storeExtraReference(extraInputField.getText().toString());
            } else if (extraInput.getType().equalsIgnoreCase("NUMBER")) {
                if (extraInputField.getText().toString().isEmpty()) {
                    extraInputField.setError("Please enter a value");
                    return false;
                }
                storeExtraReference(extraInputField.getText().toString());
            } else if (extraInput.getType().equalsIgnoreCase("DROPDOWN")) {

                // Position 0 is the placeholder added in fillExtraInput. Spinner has no setError,
                // so the error is drawn by rewriting the selected item's view.
                if (extraInputSpinner.getSelectedItemPosition() == 0) {
                    TextView errorText = (TextView) extraInputSpinner.getSelectedView();
                    errorText.setTextColor(Color.RED);//just to highlight that this is an error
                    errorText.setText("Please select a value");//changes the selected item text to this
                    return false;
                } else {
                    storeExtraReference(extraInputSpinner.getSelectedItem().toString());
                }

            } else if (extraInput.getType().equalsIgnoreCase("DATE")) {
                if (dateText.getText().toString().isEmpty()) {
                    dateText.setError("Please enter a value");
                    return false;
                } else {
                    if (extraInput.getValue() != null) {
                        // The picker text is parsed as dd/MM/yyyy and reformatted with the
                        // product's format. D becomes d, m becomes M and Y becomes y, so
                        // DD-mm-YYYY turns into dd-MM-yyyy and a lower-case m always means month.
                        DateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        Date date = null;
                        try {
                            date = simpleDateFormat.parse(dateText.getText().toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The mapped format string is handed to SimpleDateFormat as-is, so any
                        // other letters keep their SimpleDateFormat meaning.
                        DateFormat targetDateFormat = new SimpleDateFormat(extraInput.getValue().replaceAll("D", "d").replaceAll("m", "M").replaceAll("Y", "y"));
                        storeExtraReference(targetDateFormat.format(date));
                    } else {
                        storeExtraReference(dateText.getText().toString());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Replaces {{name}}, {{surname}}, {{email}} and {{phoneNumber}} with the cached contact's
     * fields: "Hi {{name}}" becomes "Hi " plus the first name. With no cached contact the text
     * comes back unchanged. A null contact field makes replace throw; the exception is printed and
     * the text keeps only the replacements made before it.
     */
    private String fillPlaceholders(String extra) {
        try {
            if (SessionCache.contact != null) {
                if (extra.contains("{{name}}")) {
                    extra = extra.replace("{{name}}", SessionCache.contact.firstName);
                }
                if (extra.contains("{{surname}}")) {
                    extra = extra.replace("{{surname}}", SessionCache.contact.lastName);
                }
                if (extra.contains("{{email}}")) {
                    extra = extra.replace("{{email}}", SessionCache.contact.email);
                }
                if (extra.contains("{{phoneNumber}}")) {
                    extra = extra.replace("{{phoneNumber}}", SessionCache.contact.phoneNumber);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return extra;
    }

    /**
     * Writes the value into the product that is later sent on in the intent; any exception is
     * printed and ignored.
     */
    private void storeExtraReference(String value) {
        try {
            product.setExtraReferenceValue(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the user to confirm cancelling. Only the positive button has a case in the switch: it
     * closes the form dialog, reports back to a parsed App2App request and finishes this activity.
     * The negative button only closes the confirmation.
     */
    private void confirmCancel() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ProductDialogActivity.this.dialog.dismiss();
                        App2AppActivity current = App2AppActivity.current;
                        // Only a current App2App request that has been parsed gets a result; any
                        // other launch just finishes.
                        if (current != null && current.parsed == true) {
                            current.finishWithResult(true, false, null);
                        }
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ProductDialogActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.cancel_tx)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * The PIN screen comes up as a dialog for a parsed App2App request, as a full screen otherwise.
     */
    private Class<?> pinScreen() {
        App2AppActivity current = App2AppActivity.current;
        return current != null && current.parsed ? PinDialogActivity.class : PinActivity.class;
    }

    /**
     * Chooses the activity that receives the product after purchaseNow has validated it. A
     * shortcut comes first: when the capitecToCapitec string resource reads YES and both the card
     * issuer and the product acquirer equal the issuer literal checked here, the PIN screen opens
     * whatever card.method is. Otherwise AMT and CNP go to the PIN screen and SECURE_CODE to the
     * secure-code screen with password_required false. For a null or any other method nothing
     * starts, yet purchaseNow still closes this screen afterwards.
     */
    private void startNextScreen(Card card) {

        if ("YES".equalsIgnoreCase(getString(R.string.capitecToCapitec)) && card.issuer != null && product.getAcquirer() != null) {
            if ("CAPITEC".equalsIgnoreCase(card.issuer) && "CAPITEC".equalsIgnoreCase(product.getAcquirer())) {
                Intent intent = new Intent(ProductDialogActivity.this, pinScreen());
                intent.putExtra("product", product);
                startActivity(intent);
                return;
            }
        }

        // Switching on a null enum throws, so a missing method returns before the switch.
        if (card.method == null) {
            return;
        }
        Intent intent = null;
        switch (card.method) {
            case AMT:
                intent = new Intent(ProductDialogActivity.this, pinScreen());
                break;
            case SECURE_CODE:
                intent = new Intent(ProductDialogActivity.this, SecureCodeActivity.class);
                intent.putExtra("password_required", false);
                break;

            case CNP:
                intent = new Intent(ProductDialogActivity.this, pinScreen());
                break;

            default:
                return;
        }
        intent.putExtra("product", product);
        startActivity(intent);
    }

    /**
     * Shows the cancel confirmation, then lets the default back handling run as well.
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
        super.onBackPressed();
    }

    /**
     * Needs an intent whose extras carry the product under "product"; every later method
     * dereferences that field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        product = (ResponseBean) getIntent().getExtras().get("product");

        // Marks the screen active before the dialog is built.
        isShowing = true;
        instance = this;
        // The form lives in a non-cancelable AlertDialog over this activity, so a tap outside or
        // the back key does not close it; its cancel button goes through confirmCancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // The focused view, cast to ViewGroup, is passed as the parent; with null the layout
        // inflates without one.
        dialogView = getLayoutInflater().inflate(R.layout.activity_product_dialog, (ViewGroup) getCurrentFocus());
        builder.setView(dialogView);
        Bundle params = new Bundle();
        // Logs a viewed-product event carrying the product code and an App2App marker.
        params.putString("QR", product.getCode());
        params.putString("App2App", "true");
        AppHelper.logEvent(this, getString(R.string.firebase_event_Viewed_Product), params);

        dialog = builder.create();
        // The dialog is shown before the lookups; findViewById searches dialogView itself, which
        // is already inflated.
        dialog.show();

        cancelButton = dialogView.findViewById(R.id.cancel_btn);
        submitButton = dialogView.findViewById(R.id.submit_btn);
        productTitleText = dialogView.findViewById(R.id.tvProductTitle);
        amountTitleText = dialogView.findViewById(R.id.tvAmountTitle);
        merchantText = dialogView.findViewById(R.id.tvMerchant);
        variableCurrencyText = dialogView.findViewById(R.id.tvVariableCurrency);
        variableLayout = dialogView.findViewById(R.id.variableLayout);
        extraReferenceLayout = dialogView.findViewById(R.id.extraRefLayout);
        tipLayout = dialogView.findViewById(R.id.tipLayout);
        extraReferenceField = dialogView.findViewById(R.id.edtExtraRef);
        extraReferenceTitleText = dialogView.findViewById(R.id.tvExtraRefTitle);
        amountField = dialogView.findViewById(R.id.edtAmount);
        cardNumberText = dialogView.findViewById(R.id.cardNumber);
        cardNameText = dialogView.findViewById(R.id.cardName);
        cardImage = (ImageView) dialogView.findViewById(R.id.card_image);
        contactContentText = dialogView.findViewById(R.id.contactContent);
        billingAliasText = dialogView.findViewById(R.id.billing_alias);
        shippingAliasText = dialogView.findViewById(R.id.shipping_alias);
        tipTitleText = dialogView.findViewById(R.id.tvTipTitle);

        contactLayout = dialogView.findViewById(R.id.contactLayout);
        billingLayout = dialogView.findViewById(R.id.billingLayout);
        shippingLayout = dialogView.findViewById(R.id.shippingLayout);
        tipCurrencyText = dialogView.findViewById(R.id.tvTipCurrency);
        tipAmountField = dialogView.findViewById(R.id.edtTipAmount);

        extraInputLabel = dialogView.findViewById(R.id.txtExtraInputField);
        dateText = dialogView.findViewById(R.id.txtDate);
        extraInputField = dialogView.findViewById(R.id.edtExtraInputField);
        extraInputSpinner = dialogView.findViewById(R.id.spnExtraInput);
        dateLayout = dialogView.findViewById(R.id.layout_date);
        spinnerLayout = dialogView.findViewById(R.id.layout_spinner);
        // Must run after the extra-input views above are bound, since it writes into them.
        fillExtraInput(product);

        // Initialises shared app state when either the gateway or the session data is missing.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null)
            AppHelper.initApp(this);

        // The tip field gets its own unnamed watcher; only the amount watcher is kept for binding
        // in onResume.
        amountWatcher= new AmountTextWatcher(amountField);
        amountField.addTextChangedListener(amountWatcher);

        tipAmountField.addTextChangedListener(new AmountTextWatcher(tipAmountField));

        // With add_card_on_register set, the add-card screen opens at once over this one, with the
        // same intx extra that purchaseNow passes.
        if (getIntent().getBooleanExtra("add_card_on_register", false)) {
            Intent intent = new Intent(this, AddCardActivity.class);
            intent.putExtra("intx", true);
            startActivity(intent);
        }

    }


    @Override
    protected void onDestroy() {
        // Only the flag is cleared here; instance still refers to this activity.
        isShowing = false;
        super.onDestroy();
    }

    /**
     * Opens card selection limited to the product's accepted cards and payments; the newly chosen
     * default card appears on the next onResume.
     */
    public void changeCard(View view) {
        Intent intent = new Intent(this, SelectCardActivity.class);
        intent.putExtra("acceptedCards", product.getAcceptedCards());
        intent.putExtra("acceptedPayments", product.getAcceptedPayments());
        startActivity(intent);
    }

    /**
     * When config value 6 is 0 the user goes to PasswordActivity. Otherwise the stored authed flag
     * chooses between the profile tabs and password entry, and tab 1 is requested.
     */
    public void changeBilling(View view) {
        Intent intent;
        if (CardDatabase.getConfigValue(6) == 0) {
            intent = new Intent(this, PasswordActivity.class);
        } else {

            if (AppHelper.getBoolean2(this, "authed"))
                intent = new Intent(this, ProfileTabsActivity.class);
            else
                intent = new Intent(this, EnterPasswordActivity.class);
            // profile_tab is added only in this branch; PasswordActivity gets no tab extra.
            intent.putExtra("profile_tab", 1);
        }
        startActivity(intent);
    }

    /**
     * Same routing as changeBilling, requesting tab 2.
     */
    public void changeShipping(View view) {
        Intent intent;
        if (CardDatabase.getConfigValue(6) == 0) {
            intent = new Intent(this, PasswordActivity.class);
        } else {
            if (AppHelper.getBoolean2(this, "authed"))
                intent = new Intent(this, ProfileTabsActivity.class);
            else
                intent = new Intent(this, EnterPasswordActivity.class);
            intent.putExtra("profile_tab", 2);

        }
        startActivity(intent);
    }

    /**
     * Same routing as changeBilling, requesting tab 0.
     */
    public void editContact(View view) {
        Intent intent;
        if (CardDatabase.getConfigValue(6) == 0) {
            intent = new Intent(this, PasswordActivity.class);
        } else {

            if (AppHelper.getBoolean2(this, "authed"))
                intent = new Intent(this, ProfileTabsActivity.class);
            else
                intent = new Intent(this, EnterPasswordActivity.class);
            intent.putExtra("profile_tab", 0);
        }
        startActivity(intent);
    }

    /**
     * Everything below is rebuilt on each resume. This way a card, contact or address changed on
     * another screen shows up when the user returns. The click listeners are replaced too, and
     * purchaseNow reads this resume's card and card count.
     */
    @Override
    protected void onResume() {
        // Read again on every resume; purchaseNow checks these values.
        card = CardDatabase.getDefaultCard();
        cardCount = CardDatabase.getCards().size();

        productTitleText.setText(product.getShortDescription());
        merchantText.setText(product.getMerchantName());

        // No stored cards or no default card shows a prompt in place of the card details.
        if (cardCount == 0 || card == null) {
            cardNumberText.setText(getString(R.string.no_default_card_please_select_one));
            cardNameText.setVisibility(View.GONE);
            cardImage.setVisibility(View.GONE);
        } else {
            // A default card the product does not accept is shown as unsupported; purchaseNow then
            // blocks it with a snackbar.
            if (AppHelper.isCardAccepted(card, product.getAcceptedCards(), product.getAcceptedPayments())) {
                String starCard = getString(R.string.card_stars) + card.cardHint;

                cardNumberText.setText(starCard);
                cardNameText.setVisibility(View.VISIBLE);
                cardNameText.setText(card.drawLine);
                cardImage.setVisibility(View.VISIBLE);
                // imageId 0 means no stored image. The card type picks a built-in drawable, and
                // anything other than VISA or MAESTRO shows the mastercard one.
                if (card.imageId == 0) {
                    if (card.cardType.equalsIgnoreCase("VISA")) {
                        cardImage.setImageResource(R.drawable.visa);
                    } else if (card.cardType.equalsIgnoreCase("MAESTRO")) {
                        cardImage.setImageResource(R.drawable.maestro);
                    } else {
                        cardImage.setImageResource(R.drawable.mastercard);
                    }
                } else {
                    Bitmap bmp = null;

                    // A stored image id whose bytes cannot be found also falls back to the
                    // mastercard drawable.
                    byte[] image = CardDatabase.getCardImage(card.imageId);
                    if (image != null) {
                        bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                        cardImage.setImageBitmap(bmp);
                    } else
                        cardImage.setImageResource(R.drawable.mastercard);

                }
            } else {
                cardNumberText.setText("This card is not supported");
                cardNameText.setVisibility(View.GONE);
                cardImage.setVisibility(View.GONE);
            }
        }

        if(product.isRequestContact()) {
            contactLayout.setVisibility(View.VISIBLE);
            // contactText stays null when no contact name is cached, and purchaseNow then refuses
            // to continue.
            contactText = SessionCache.contactName;

            if (contactText == null)
                contactContentText.setText("Please setup your contact details");
            else
                contactContentText.setText(contactText);

        } else contactLayout.setVisibility(View.GONE);

        if(product.isRequestBilling()) {
            billingLayout.setVisibility(View.VISIBLE);

            // Config value 3 is the id looked up as a billing summary; 0, or an id with no cached
            // summary, counts as missing.
            long profileId = CardDatabase.getConfigValue(3);

            billingAddress = SessionCache.findBillingSummary(profileId);

            if (profileId == 0 || billingAddress == null)
                billingAliasText.setText("Please provide a billing address");
            else
                billingAliasText.setText(billingAddress.title);
        } else billingLayout.setVisibility(View.GONE);

        if(product.isRequestShipping()) {
            shippingLayout.setVisibility(View.VISIBLE);

            // Config value 4 is the id looked up as a shipping summary; 0, or an id with no cached
            // summary, counts as missing.
            long shippingId = CardDatabase.getConfigValue(4);

            shippingAddress = SessionCache.findShippingSummary(shippingId);

            if (shippingId == 0 || shippingAddress == null)
                shippingAliasText.setText("Please provide a shipping address");
            else
                shippingAliasText.setText(shippingAddress.title);
        } else shippingLayout.setVisibility(View.GONE);


        if (product.getExtraReferenceName() != null) {
            extraReferenceLayout.setVisibility(View.VISIBLE);
            extraReferenceTitleText.setText(product.getExtraReferenceName());
        } else {
            extraReferenceLayout.setVisibility(View.GONE);
        }

        // Three amount modes. With hasMasterpassData() the amount is display-only or hidden. A
        // partial payment shows the amount due and an editable field preset to
        // product.getAmount(). Otherwise no amount string gives an editable field, and an amount
        // string gives a fixed, display-only amount.
        if (product.hasMasterpassData()) {
            if (product.getAmountString() == null) {
                variableLayout.setVisibility(View.GONE);
                amountTitleText.setVisibility(View.GONE);
            } else {
                amountTitleText.setVisibility(View.VISIBLE);
                variableLayout.setVisibility(View.GONE);
                amountTitleText.setText(product.getAmountString());
            }
        } else {
            if (product.isRequestPartialPayment()) {
                if (product.getAmountString() != null) {
                    amountTitleText.setText("Amount Due: " + product.getAmountString());
                } else {
                    // INVISIBLE rather than GONE keeps the title's space in the layout.
                    amountTitleText.setVisibility(View.INVISIBLE);
                }
                variableLayout.setVisibility(View.VISIBLE);
                variableCurrencyText.setText(product.getCurrency());
                tipCurrencyText.setText(product.getCurrency());
                amountField.setText(product.getAmount());
            } else if (product.getAmountString() == null) {
                amountTitleText.setVisibility(View.GONE);
                variableLayout.setVisibility(View.VISIBLE);
                variableCurrencyText.setText(product.getCurrency());
                tipCurrencyText.setText(product.getCurrency());
            } else {
                amountTitleText.setVisibility(View.VISIBLE);
                variableLayout.setVisibility(View.GONE);
                amountTitleText.setText(product.getAmountString());
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCancel();
            }
        });

        // Passes the button as view, so purchaseNow uses the card from this resume instead of
        // reading it again.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseNow(view);
            }
        });

        super.onResume();
        // The dialog is shown on every resume, after its contents have been refreshed.
        dialog.show();

        // A percentage tip disables the field and derives it from the amount: 15% of 200.00 gives
        // 30.00. A fixed tip fills and disables the field. Otherwise the user types the tip
        // freely.
        if(product.isRequestTip()) {
            tipLayout.setVisibility(View.VISIBLE);
            tipAmountField.requestFocus();
            if(product.getTipPercentage() != null) {
                tipCurrencyText.setVisibility(View.INVISIBLE);
                tipTitleText.setText("Tip(" + product.getTipPercentage() + "%)");
                tipAmountField.setEnabled(false);

                // The amount watcher is bound to this activity only for a percentage tip;
                // updateTipFromPercentage then sets the first value.
                amountWatcher.bindActivity(this,true);
                updateTipFromPercentage();
            }
            else if(product.getTipFixed() != null) {
                tipAmountField.setText(product.getTipFixed());
                tipAmountField.setEnabled(false);
            }

        } else {
            tipLayout.setVisibility(View.GONE);
        }

        // Each pending payment starts its own ValidationActivity, passing its amount as cardId and
        // its label as validationMethod. The list is not cleared here.
        ArrayList<PaymentProto.Payment> pending = SessionCache.pendingCards;
        if(pending.size() > 0) {
            for (PaymentProto.Payment pmt:pending) {
                Intent intent = new Intent(this, ValidationActivity.class);
                intent.putExtra("cardId", pmt.getAmount());
                intent.putExtra("validationMethod", pmt.getLabel());
                startActivity(intent);
            }
        }

    }

    /**
     * Runs the checks in a fixed order and stops at the first failure: card present, card
     * accepted, extra input, amount range, extra reference, contact, billing, shipping, then
     * amount and tip entry when hasMasterpassData() is false. Each passing step writes its value
     * into the product, so a later failure leaves earlier values set. On success it starts the
     * next screen and usually closes this one.
     */
    public void purchaseNow(View view) {
        // Called with no view by the card-authentication screen while this one is paused: the
        // card it has just authenticated is read again.
        if (view == null) {
            card = CardDatabase.getDefaultCard();
        }
        // cardCount comes from the last onResume, even on the path where the card was just read
        // again.
        if (cardCount == 0 || card == null) {
            Intent intent = new Intent(ProductDialogActivity.this, AddCardActivity.class);
            intent.putExtra("intx", true);
            startActivity(intent);
        } else {
            if (AppHelper.isCardAccepted(card, product.getAcceptedCards(), product.getAcceptedPayments())) {
                if (product.getExtraInput() != null) {
                    if (!validateExtraInput(product))
                        return;
                }
                if (product.getAmountOptions() != null) {
                    if (!validateAmount())
                        return;
                }

                if (product.getExtraReferenceName() != null) {
                    if (extraReferenceField.getText().length() < 1) {
                        extraReferenceField.setError("Please enter a value");
                        extraReferenceField.requestFocus();
                        return;
                    } else {
                        product.setExtraReferenceValue(extraReferenceField.getText().toString());
                    }
                }

                if(product.isRequestContact()) {
                    if (contactText == null) {
                        try {
                            AppHelper.showSnackbar(dialogView.findViewById(R.id.main_content2), "Please provide contact details", Snackbar.LENGTH_LONG);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                }

                if(product.isRequestBilling()) {
                    if (billingAddress == null) {
                        try {
                            AppHelper.showSnackbar(dialogView.findViewById(R.id.main_content2), "Please provide billing details", Snackbar.LENGTH_LONG);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                }

                if(product.isRequestShipping()) {
                    if (shippingAddress == null) {
                        try {
                            AppHelper.showSnackbar(dialogView.findViewById(R.id.main_content2), "Please provide shipping details", Snackbar.LENGTH_LONG);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                }

                // An open amount (no amount string) or a partial payment needs a non-empty field,
                // whose text becomes the product amount. Both checks can run; they store the same
                // text.
                if (!product.hasMasterpassData()) {
                    if(product.getAmountString() == null) {
                        if (amountField.getText().length() < 1) {
                            amountField.setError(getString(R.string.please_enter_an_amount));
                            amountField.requestFocus();
                            return;
                        } else {
                            product.setAmount(amountField.getText().toString());
                        }
                    }

                    if (product.isRequestPartialPayment()) {
                        if (amountField.getText().length() < 1) {
                            amountField.setError(getString(R.string.please_enter_an_amount));
                            amountField.requestFocus();
                            return;
                        } else {
                            product.setAmount(amountField.getText().toString());
                        }
                    }

                    if (product.isRequestTip()) {
                        try {
                            // BigDecimal rejects empty or non-numeric text such as "" or "abc",
                            // which marks the tip field; "12.50" is stored as given.
                            BigDecimal tipVal = new BigDecimal(tipAmountField.getText().toString());
                            product.setTipAmount(tipVal);
                        } catch (NumberFormatException e) {
                            tipAmountField.setError(getString(R.string.please_enter_an_amount));
                            tipAmountField.requestFocus();
                            return;

                        }
                    }
                }

                // A product with that data that is not on-us depends on card.authed3ds. A set flag
                // opens the PIN screen and returns without closing this screen; a cleared flag
                // opens AuthInfoActivity and this screen closes below.
                if (product.hasMasterpassData() && !product.isOnUs()) {
                    if (card.authed3ds) {
                        Intent intent = new Intent(ProductDialogActivity.this, pinScreen());
                        intent.putExtra("product", product);
                        startActivity(intent);
                        return;
                    } else {
                        Intent intent = new Intent(ProductDialogActivity.this, AuthInfoActivity.class);
                        startActivity(intent);
                    }
                } else {
                    startNextScreen(card);
                }
                // Reached on the AuthInfoActivity path and after startNextScreen, even when
                // startNextScreen started nothing.
                dialog.dismiss();
                finish();
            } else {
                try {
                    AppHelper.showSnackbar(dialogView.findViewById(R.id.main_content2), "Card not supported", Snackbar.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the date picker fragment under the tag "timePicker"; validateExtraInput later parses
     * dateText as dd/MM/yyyy.
     */
    public void showDateDialog(View view) {
        ProductDatePickerFragment newFragment = new ProductDatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Computes the tip as amount / 100 * percentage and writes it with two decimals under
     * Locale.ROOT, so the separator is a dot: amount 200 at 12.5 gives 25.00. An unparsable amount
     * or percentage, including an empty amount field, leaves the tip field unchanged.
     */
    public void updateTipFromPercentage() {
        try {
            double percentage = Double.parseDouble(product.getTipPercentage());
            double tipAmount = Double.parseDouble(amountField.getText().toString()) / 100 * percentage;
            tipAmountField.setText(String.format(Locale.ROOT, "%.2f", tipAmount));
        } catch(NumberFormatException nfex) {
            nfex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
