/*
 * Drives VasActivity for several product codes by typing into its fields and tapping lookup. Each
 * tap has one of three outcomes: the screen refuses the input itself (rejected), the server
 * answers with an alert (refused), or a ResponseBean reaches ProductDialogActivity (lookUp). Two
 * tests carry on through the PIN screen to the success screen and the stored receipt. Layout ids
 * and success screens differ by capitec().
 */
package app.vas;

import static app.receipts.ScreenHost.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.PayBillsSuccessActivity;
import com.dravalor.masterpasslibrary.PinActivity;
import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.QueryActivity;
import com.dravalor.masterpasslibrary.SelectAccountActivity;
import com.dravalor.masterpasslibrary.SelectContactActivity;
import com.dravalor.masterpasslibrary.SonicActivity;
import com.dravalor.masterpasslibrary.VasActivity;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;

import app.host.HostLauncher;
import app.storage.CardDatabase;
import app.testsupport.AppTest;

/** Jobs V1-V12: VAS lookups (account or meter numbers, phone numbers, contacts, amounts), the account choice, paying. */
@RunWith(RobolectricTestRunner.class)
public class VasJobsTest extends AppTest {

    /**
     * The number that register returns, kept where a test compares the chosen number or the
     * receipt against the user's own.
     */
    private String msisdn;
    /**
     * The VasActivity on top after the latest openVas; v and shown read from it, so reopening
     * replaces it and views from the old screen must be found again.
     */
    private VasActivity vas;

    /** The user opens a VAS product from a menu: its lookup code goes through the lookup screen. */
    private void openVas(String code) {
        // Restricts HostLauncher.follow to the lookup, VAS, account and contact-picker screens;
        // pay later widens it to every class.
        HostLauncher.follow = c -> Arrays.asList(QueryActivity.class, VasActivity.class, SelectAccountActivity.class,
                SelectContactActivity.class).contains(c);
        // Cleared before each step that checks what was started, as lookUp and rejected also do,
        // so the started list holds only this step's starts.
        HostLauncher.started.clear();
        launch(QueryActivity.class, intent(QueryActivity.class).putExtra("code", code).putExtra("method", "MENU"));
        vas = awaitTop(VasActivity.class);
    }

    private View v(int id) {
        return vas.findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** Taps the lookup button; returns the product handed to the product screen, or null when none was. */
    private ResponseBean lookUp() {
        HostLauncher.started.clear();
        click(v(R.id.vasLookup));
        // Waits with a limit of 5000 for the product screen to start, then reads it anyway; on
        // timeout the null return makes the caller's next dereference fail.
        HostLauncher.runUntil(() -> lastStarted(ProductDialogActivity.class) != null, 5000);
        Intent product = lastStarted(ProductDialogActivity.class);
        return product == null ? null : (ResponseBean) product.getSerializableExtra("product");
    }

    /** Pays the product as the user does (Pay, then CVV and PIN); returns the success screen the wallet shows. */
    private Activity pay(Intent product) {
        // Every screen is followed here so the dialog, PIN and success screens all run.
        HostLauncher.follow = c -> true;
        launch(ProductDialogActivity.class, product);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit_btn));
        PinActivity pin = awaitTop(PinActivity.class);
        type(pin.getWindow().getDecorView(), R.id.edtCvv, "123");
        // The PIN field id depends on the wallet: pinView when capitec() is true, pin_input
        // otherwise.
        type(pin.getWindow().getDecorView(), capitec() ? R.id.pinView : R.id.pin_input, "1234");
        click(pin.findViewById(R.id.pinProceedButton));
        // Waits until the PIN screen leaves the top before checking which success screen replaced
        // it.
        until(() -> !(top() instanceof PinActivity));
        assertEquals(capitec() ? PayBillsSuccessActivity.class : SonicActivity.class, top().getClass());
        return top();
    }

    private static String paidReceipt(Activity done) {
        // Reads the stored receipt by the success screen's receiptId extra, which is -1 when
        // absent.
        return CardDatabase.getReceipt(done.getIntent().getLongExtra("receiptId", -1)).getBody();
    }

    /** Taps the lookup button where the screen itself refuses the input: nothing is asked of the server. */
    private void rejected() {
        HostLauncher.started.clear();
        click(v(R.id.vasLookup));
        // No product screen and no showing dialog: neither a lookup result nor a server alert has
        // appeared.
        assertNull(lastStarted(ProductDialogActivity.class));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the lookup button and returns the message of the alert that the server's refusal shows. */
    private String refused() {
        click(v(R.id.vasLookup));
        // An AlertDialog's positive button is null until the dialog is created, so waiting on it
        // as well as on isShowing makes sure the message view exists.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        // Dismissing matters: a later rejected() fails while any dialog still shows.
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(lastStarted(ProductDialogActivity.class));
        return message;
    }

    @Test
    public void meterNumberLookupOpensTheProductIsRememberedAndCancelLeaves() throws Exception {
        register("27821");
        openVas("ELECTRIC01");
        assertEquals("Enter your 11-digit meter number", shown(R.id.vasMessage));
        if (capitec()) assertEquals(vas.getString(R.string.prepaid), shown(R.id.titleToolbar));

        // Empty input is refused on screen with the please_enter_value error.
        rejected();
        assertEquals(vas.getString(R.string.please_enter_value), shown(R.id.numberError));
        type(vas.getWindow().getDecorView(), R.id.vasInput, "1234567890");
        // Ten digits pass the screen's check but the server refuses them; eleven give the product
        // with the meter number as its reference.
        assertEquals("The meter number 1234567890 is not valid", refused());
        type(vas.getWindow().getDecorView(), R.id.vasInput, "12345678901");
        ResponseBean product = lookUp();
        assertEquals("Prepaid Electricity", product.getMerchantName());
        assertEquals("12345678901", product.getExtraReferenceValue());

        // Reopening shows the last meter number looked up, already filled in.
        openVas("ELECTRIC01");
        assertEquals("12345678901", shown(R.id.vasInput));
        click(v(R.id.vasCancel));
        Intent home = lastStarted(CapitecHomeActivity.class);
        // Cancel must start the home screen with exactly NEW_TASK and CLEAR_TASK and finish this
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(vas.isFinishing());
    }

    @Test
    public void phoneNumberFromOwnNewWithDialCodeOrPreviousAndAmountInRange() throws Exception {
        assumeTrue(capitec()); // the segment control is the CAPITEC wallet's
        msisdn = register("27821");
        openVas("AIRTIME001");
        assertEquals(View.VISIBLE, v(R.id.segmentController).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.amountLayout).getVisibility());
        View screen = vas.getWindow().getDecorView();
        type(screen, R.id.vasExtraInput, "3");
        assertEquals("The amount must be between R5 and R500", refused()); // own number: the backend checks it
        type(screen, R.id.vasExtraInput, "50");
        ResponseBean own = lookUp();
        assertEquals(msisdn, own.getExtraReferenceValue());
        // compareTo ignores scale, so an amount of "50.00" still equals 50.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(own.getAmount())));

        click(v(R.id.otherSegment));
        // The other-number segment shows the dial code field, filled with 27.
        assertEquals(View.VISIBLE, v(R.id.countryLay).getVisibility());
        assertEquals("27", shown(R.id.countryCode));
        type(screen, R.id.vasInput, "0821234567");
        type(screen, R.id.vasExtraInput, "501");
        // For another number the screen checks the range itself with amount_must_between, whereas
        // 3 on the own number was refused by the server.
        rejected();
        assertEquals(vas.getString(R.string.amount_must_between), shown(R.id.tvAmountError));
        type(screen, R.id.vasExtraInput, "20");
        // Four digits fail the length check; clearing leaves the field empty and turns the error
        // into the required-number message.
        type(screen, R.id.vasInput, "0821");
        rejected();
        assertEquals(vas.getString(R.string.number_between_digits), shown(R.id.numberError));
        click(v(R.id.clearNumber));
        assertEquals("", shown(R.id.vasInput));
        assertEquals(vas.getString(R.string.your_phone_number_require), shown(R.id.numberError));
        type(screen, R.id.vasInput, "0027821234567"); // typed with the dial code
        // The leading 00 is dropped: 0027821234567 becomes 27821234567.
        assertEquals("27821234567", lookUp().getExtraReferenceValue());

        openVas("AIRTIME001");
        // After a lookup the previous segment appears, with the last number selected in its
        // spinner.
        assertEquals(View.VISIBLE, v(R.id.previousSegment).getVisibility());
        assertEquals("27821234567", ((Spinner) v(R.id.spnPrevious)).getSelectedItem());
        click(v(R.id.previousSegment));
        type(screen = vas.getWindow().getDecorView(), R.id.vasExtraInput, "10");
        assertEquals("27821234567", lookUp().getExtraReferenceValue());
    }

    @Test
    public void checkBoxesChooseTheNumberToo() throws Exception {
        msisdn = register("27821");
        openVas("AIRTIME001");
        View screen = vas.getWindow().getDecorView();
        type(screen, R.id.vasExtraInput, "25");
        // checkBoxNew reveals the number field, and a number starting with 0 gets the dial code:
        // 0831234567 becomes 27831234567.
        click(v(R.id.checkBoxNew));
        assertEquals(View.VISIBLE, v(R.id.vasInput).getVisibility());
        type(screen, R.id.vasInput, "0831234567");
        assertEquals("27831234567", lookUp().getExtraReferenceValue());
        // checkBoxMyNumber switches back to the registered number while keeping the amount of 25.
        click(v(R.id.checkBoxMyNumber));
        ResponseBean own = lookUp();
        assertEquals(msisdn, own.getExtraReferenceValue());
        assertEquals(0, new BigDecimal("25").compareTo(new BigDecimal(own.getAmount())));
        assertNull(own.getExtraReferenceName()); // ready to pay: neither the number nor the amount is asked again
        assertNull(own.getExtraInput());

        Activity done = pay(lastStarted(ProductDialogActivity.class));
        assertEquals("R 25", text(done.getWindow().getDecorView(), capitec() ? R.id.successAmount : R.id.tvAmount));
        assertTrue(paidReceipt(done).contains(msisdn));
    }

    @Test
    public void numberPickedFromThePhonesContactsByIndexAndSearch() throws Exception {
        register("27821");
        // CONTACTS is static and outlives a test, so it is emptied before being filled.
        PhoneContacts.CONTACTS.clear();
        PhoneContacts.CONTACTS.put("Zanele Khumalo", "082 555 1234");
        PhoneContacts.CONTACTS.put("Andile Mthembu", "0835550000");
        PhoneContacts.CONTACTS.put("Bongani Zulu", "0845550001");
        PhoneContacts.CONTACTS.put("#work", "0215550000");
        PhoneContacts.CONTACTS.put("", "0865550002"); // a contact saved without a name
        // Registered under ContactsContract.AUTHORITY so the picker's contact queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        openVas("AIRTIME001");
        click(v(R.id.addImage)); // the user allows contacts access when asked
        SelectContactActivity picker = awaitTop(SelectContactActivity.class);
        Intent pick = lastStarted(SelectContactActivity.class);
        RecyclerView rows = picker.findViewById(R.id.contactRecyclerView);
        until(() -> rows.getAdapter() != null);
        assertEquals(6, rows.getAdapter().getItemCount()); // A, Andile, B, Bongani, Z, Zanele

        LinearLayout index = picker.findViewById(R.id.sectionIndexLayout);
        // The index holds 26 entries, and child 25 is taken as Z; tapping it sets lexend_bold on
        // it.
        assertEquals(26, index.getChildCount());
        TextView z = (TextView) index.getChildAt(25);
        click(z);
        assertSame(ResourcesCompat.getFont(picker, R.font.lexend_bold), z.getTypeface());

        // Searching "zan" leaves the one match under its header, two rows in all; row 1 is the
        // match.
        type(picker.getWindow().getDecorView(), R.id.searchContact, "zan");
        assertEquals(2, rows.getAdapter().getItemCount());
        click(row(rows, 1));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The test delivers the picker's result to VAS itself, pairing it with the intent that
        // started the picker.
        shadowOf(vas).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The stored "082 555 1234" reaches the field without its spaces.
        assertEquals("0825551234", shown(R.id.vasInput));
    }

    @Test
    public void accountChoiceLeadsToTheProductOfThePickedAccount() throws Exception {
        register("27821");
        openVas("MUNICIPAL1");
        // This account number leads to an account choice rather than straight to a product.
        type(vas.getWindow().getDecorView(), R.id.vasInput, "12345678");
        click(v(R.id.vasLookup));
        SelectAccountActivity accounts = awaitTop(SelectAccountActivity.class);
        RecyclerView rows = accounts.findViewById(R.id.menuList);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Refuse removal", text(row(rows, 1), R.id.name));
        click(row(rows, 1));
        Intent product = awaitStarted(ProductDialogActivity.class);
        ResponseBean picked = (ResponseBean) product.getSerializableExtra("product");
        // The picked product's reference is the account number with the row's suffix, and with no
        // reference name left nothing more is asked.
        assertEquals("12345678-02", picked.getExtraReferenceValue());
        assertNull(picked.getExtraReferenceName());
        assertEquals(0, new BigDecimal("120").compareTo(new BigDecimal(picked.getAmount())));
        // The account screen finishes after handing the product on.
        until(accounts::isFinishing);

        Activity done = pay(product);
        assertEquals("R 120.00", text(done.getWindow().getDecorView(), capitec() ? R.id.successAmount : R.id.tvAmount));
        assertTrue(paidReceipt(done).contains("12345678-02"));
    }
}
