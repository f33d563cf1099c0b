/*
 * Checks the smaller rules under the pay flow: lookups that end in a message, validation of
 * product fields, the PIN, CVV and password checks, and locale and length edge cases. Lookups run
 * through lookUp, or through productDialog from PayTestSupport. Error dialogs are read and
 * dismissed through messageOf. Some tests change a ResponseBean taken from an open product screen
 * and build a new screen with it, to reach branches that the backend's products do not cover.
 */
package app.pay;

import static app.pay.PayTestSupport.app;
import static app.pay.PayTestSupport.await;
import static app.pay.PayTestSupport.capitecWallet;
import static app.pay.PayTestSupport.click;
import static app.pay.PayTestSupport.open;
import static app.pay.PayTestSupport.productDialog;
import static app.pay.PayTestSupport.registered;
import static app.pay.PayTestSupport.started;
import static app.pay.PayTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.AddCardActivity;
import com.dravalor.masterpasslibrary.PinActivity;
import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.QueryActivity;
import com.dravalor.masterpasslibrary.VasActivity;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import app.model.ExtraInput;
import app.testsupport.AppTest;

import java.util.Locale;

/** The rules, branches and error paths the pay jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest extends AppTest {

    /**
     * Builds and sets up QueryActivity for a code. The lookup itself runs during setup.
     */
    private static QueryActivity lookUp(String code, String method) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QueryActivity.class).putExtra("code", code);
        // With a null method neither method nor vasImageUrl is sent. The system-state lookup
        // relies on this.
        if (method != null) {
            i.putExtra("method", method).putExtra("vasImageUrl", "http://127.0.0.1:8090/img/menu.png");
        }
        return Robolectric.buildActivity(QueryActivity.class, i).setup().get();
    }

    /**
     * Only works for lookups that end in an AlertDialog. It waits until that dialog's message view
     * exists, reads the message, and presses OK.
     */
    private static String messageOf(QueryActivity query) {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Dismissing the message has to finish the lookup screen. Otherwise this assertion fails
        // the calling test.
        assertTrue(query.isFinishing());
        return message;
    }

    @Test
    public void lookupShowsTheBackendsAnswer() throws Exception {
        registered("27821");
        // The backend's text for an unknown code is shown word for word.
        assertEquals("The code NOSUCHCODE is not known", messageOf(lookUp("NOSUCHCODE", "MANUAL")));
        // the system-state item sends no method
        assertTrue(messageOf(lookUp(QueryActivity.switchCode, null)).startsWith("All systems are up"));

        // A MENU lookup for this product starts VasActivity instead of a product dialog.
        lookUp("AIRTIME001", "MENU");
        Intent vas = started(VasActivity.class);
        // The product is passed as a serialized ResponseBean. Its input type tells the next screen
        // what to ask for.
        assertEquals("MSISDN", ((ResponseBean) vas.getSerializableExtra("product")).getVasInputType());
        // The image URL sent with the lookup is passed on unchanged.
        assertEquals("http://127.0.0.1:8090/img/menu.png", vas.getStringExtra("vasImageUrl"));
    }

    @Test
    public void productFieldsAreCheckedBeforePaying() throws Exception {
        registered("27823");
        Dialog shop = productDialog("SHOP000001");
        EditText amount = shop.findViewById(R.id.edtAmount);
        // The contact name and the billing and shipping aliases come from the profile registered
        // under this prefix.
        assertEquals("Thandi Mokoena", text(shop, R.id.contactContent));
        assertEquals("Home", text(shop, R.id.billing_alias));
        assertEquals("Office", text(shop, R.id.shipping_alias));
        amount.setText("5");
        click(shop.findViewById(R.id.submit_btn));
        // An amount of 5 is under the minimum of 10 named in the error, so submit only sets the
        // error on the field.
        assertEquals("Amount should be more than R 10.0", amount.getError().toString());
        amount.setText("50");
        click(shop.findViewById(R.id.submit_btn));
        // 50 passes, and the amount reaches the PIN screen as the string "50", exactly as typed,
        // not formatted to two decimals.
        assertEquals("50", ((ResponseBean) started(PinActivity.class).getSerializableExtra("product")).getAmount());

        Dialog bill = productDialog("BILL000001");
        assertEquals("Amount Due: R 250.00", text(bill, R.id.tvAmountTitle));
        // A bill fills the amount field with the amount due.
        assertEquals("250.00", text(bill, R.id.edtAmount));
        click(bill.findViewById(R.id.submit_btn));
        // The amount is valid, but the bill also needs an extra reference, and an empty one stops
        // the submit.
        assertEquals("Please enter a value", ((EditText) bill.findViewById(R.id.edtExtraRef)).getError().toString());

        Dialog tip = productDialog("TIPJAR0001");
        EditText tipAmount = tip.findViewById(R.id.edtTipAmount);
        assertEquals("Tip(10%)", text(tip, R.id.tvTipTitle));
        // The tip field is computed, so the user cannot edit it.
        assertFalse(tipAmount.isEnabled());
        ((EditText) tip.findViewById(R.id.edtAmount)).setText("200");
        // The tip is 10% of the typed amount: 200 × 0.10 = 20, shown with two decimals as 20.00.
        assertEquals("20.00", tipAmount.getText().toString());
    }

    @Test
    public void dateInputIsAskedForAndSentInTheProductsFormat() throws Exception {
        registered("27821");
        Dialog event = productDialog("EVENT00001");
        TextView date = event.findViewById(R.id.txtDate);
        // The date row is shown only when the product asks for a date.
        assertEquals(View.VISIBLE, event.findViewById(R.id.layout_date).getVisibility());
        click(event.findViewById(R.id.submit_btn));
        assertEquals("Please enter a value", date.getError().toString());

        ProductDialogActivity.instance.showDateDialog(date);
        // The picker fragment is added asynchronously under the tag "timePicker", so the looper is
        // idled until it is there.
        await(() -> ProductDialogActivity.instance.getSupportFragmentManager().findFragmentByTag("timePicker") != null);
        date.setText("24/12/2026");     // what the picker writes
        click(event.findViewById(R.id.submit_btn));
        // The date written to the field reaches the PIN screen unchanged as the product's extra
        // reference value.
        assertEquals("24/12/2026", ((ResponseBean) started(PinActivity.class).getSerializableExtra("product"))
                .getExtraReferenceValue());
    }

    @Test
    public void withoutCardsPayingOpensAddCard() throws Exception {
        // This prefix registers a device with no cards, so the dialog shows the no-default-card
        // text instead of a card number.
        registered("27829");
        Dialog dialog = productDialog("COFFEE0001");
        assertEquals("No default card, please select one", text(dialog, R.id.cardNumber));
        click(dialog.findViewById(R.id.submit_btn));
        // Submitting without a card starts AddCardActivity with intx set instead of the PIN
        // screen.
        assertTrue(started(AddCardActivity.class).getBooleanExtra("intx", false));
    }

    @Test
    public void pinScreenRefusesShortCvvAndPinAndWrongPassword() throws Exception {
        registered("27823");
        click(productDialog("COFFEE0001").findViewById(R.id.submit_btn));
        PinActivity pin = open(PinActivity.class);
        boolean capitec = capitecWallet();    // the other wallet marks the field itself
        EditText cvv = pin.findViewById(R.id.edtCvv);
        EditText code = pin.findViewById(capitec ? R.id.pinView : R.id.pin_input);
        // Both fields are too short, but the first click reports only the CVV error. The PIN
        // length check is reached only once the CVV passes.
        cvv.setText("12");
        code.setText("12");
        click(pin.findViewById(R.id.pinProceedButton));
        // On the wallet branch the error is a separate TextView. On the other one, "" + getError()
        // turns a missing error into "null", so the assertion fails instead of throwing.
        assertEquals(pin.getString(R.string.cvv_length_non_amex_error), capitec ? text(pin, R.id.tvCvvError) : "" + cvv.getError());
        cvv.setText("123");
        click(pin.findViewById(R.id.pinProceedButton));
        assertEquals(pin.getString(R.string.min_pin_length), capitec ? text(pin, R.id.pinError) : "" + code.getError());
        // Neither refusal finishes the screen.
        assertFalse(pin.isFinishing());

        // Masterpass data of another bank: the profile password proves the payment
        productDialog("ONLINE0001");
        // The ONLINE0001 product is taken from the open product screen and given straight to a new
        // PinActivity, without pressing submit.
        ResponseBean online = (ResponseBean) ProductDialogActivity.instance.getIntent().getSerializableExtra("product");
        PinActivity password = Robolectric.buildActivity(PinActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PinActivity.class).putExtra("product", online)).setup().get();
        assertTrue(password.findViewById(R.id.passwordRow).isShown());
        EditText field = password.findViewById(R.id.password_input);
        field.setText("short");
        click(password.findViewById(R.id.pinProceedButton));
        // "short" has 5 characters, one under the minimum of 6, so this is refused before any
        // backend call.
        assertEquals("Min Length 6 characters", field.getError().toString());
        field.setText("Wrong1234");
        click(password.findViewById(R.id.pinProceedButton));
        // Wrong1234 passes the length check, and the backend's refusal arrives asynchronously.
        // contentEquals is used because getError returns a CharSequence.
        await(() -> field.getError() != null && "Invalid Password".contentEquals(field.getError()));
    }

    @Test
    public void percentageTipKeepsItsDecimalPointInACommaLocale() throws Exception {
        registered("27821");
        Locale locale = Locale.getDefault();
        // GERMANY formats decimals with a comma. The tip must still come out as 20.00.
        Locale.setDefault(Locale.GERMANY);
        try {
            Dialog tip = productDialog("TIPJAR0001");
            ((EditText) tip.findViewById(R.id.edtAmount)).setText("200");
            assertEquals("20.00", text(tip, R.id.edtTipAmount));
        } finally {
            // The default locale is process-wide, so it is restored even if an assertion fails, or
            // later tests would format in German.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void textInputOverItsLengthKeepsTheProductOpen() throws Exception {
        registered("27821");
        productDialog("COFFEE0001");
        // The product from the open screen is changed and then passed to a new
        // ProductDialogActivity, which then shows a free-text input.
        ResponseBean product = (ResponseBean) ProductDialogActivity.instance.getIntent().getSerializableExtra("product");
        // Only the label and the TEXT type are set, and the other four arguments are null.
        product.setExtraInput(new ExtraInput("Order note", "TEXT", null, null, null, null));
        ProductDialogActivity screen = Robolectric.buildActivity(ProductDialogActivity.class,
                new Intent(app(), ProductDialogActivity.class).putExtra("product", product)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText note = dialog.findViewById(R.id.edtExtraInputField);
        // This note has 48 characters, over the 45 that the error names.
        note.setText("Please leave the parcel with the neighbour at 12");
        click(dialog.findViewById(R.id.submit_btn));
        assertEquals("Characters should be less than 45.", note.getError().toString());
        // The length error keeps the product screen open.
        assertFalse(screen.isFinishing());
    }
}
