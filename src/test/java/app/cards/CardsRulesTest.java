/*
 * Robolectric tests drive the card and voucher screens with bad input, or with a backend that
 * refuses, and check that each attempt is turned down. A test passes when an EditText error is
 * set, the screen does not finish, the stored cards stay the same, or the newest receipt reads
 * FAILED. Each test first registers a user by prefix, then launches an activity from an intent
 * with extras. It then types into views or calls the click handlers directly with a null view.
 * Waits through HostLauncher.settle, until and awaitDialog let background work and dialogs run
 * before the assertions. forgetDevice removes the stored security data so that later backend calls
 * fail, and the failure tests call it after their screen or card exists.
 */
package app.cards;

import static app.cards.CardsHost.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.AddCardActivity;
import com.dravalor.masterpasslibrary.Auth3DsCompleteActivity;
import com.dravalor.masterpasslibrary.PaymentMethodActivity;
import com.dravalor.masterpasslibrary.RelinkCardActivity;
import com.dravalor.masterpasslibrary.SelectCardActivity;
import com.dravalor.masterpasslibrary.Validate3DsActivity;
import com.dravalor.masterpasslibrary.ValidationActivity;
import com.dravalor.masterpasslibrary.VoucherAmountActivity;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.core.AppHelper;
import app.host.HostLauncher;
import app.model.Card;
import app.model.CardInfo;
import app.storage.CardDatabase;
import app.testsupport.AppTest;

/** The rules, branches and error paths the card and voucher jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardsRulesTest extends AppTest {

    @Test
    public void badCardDetailsAreRefusedOnScreenOrByTheBackend() throws Exception {
        register("27821");
        AddCardActivity add = launch(AddCardActivity.class, intent(AddCardActivity.class));
        EditText number = add.findViewById(R.id.edtCardNumber);
        EditText expiry = add.findViewById(R.id.edtExpiry);
        ((EditText) add.findViewById(R.id.edtCardHolder)).setText("T Mokoena");
        // Four digits are too short for a card number, so the first attempt fails on the number
        // field before any request.
        number.setText("4111");
        expiry.setText("1230");
        add.addCard(null);
        assertNotNull(number.getError());
        // The number is now long enough, so only the expiry value 1330 is left to fail, and the
        // error must appear on the expiry field.
        number.setText("4111111111111111");
        expiry.setText("1330");
        add.addCard(null);
        assertNotNull(expiry.getError());
        // A linked card again: the backend refuses it, the screen stays for a correction.
        expiry.setText("1230");
        // The count is taken before this attempt so that an equal count afterwards shows no card
        // was stored, even though the input now passes the checks on the screen.
        int cards = CardDatabase.getCards().size();
        add.addCard(null);
        HostLauncher.settle(10000);
        assertFalse(add.isFinishing());
        assertEquals(cards, CardDatabase.getCards().size());
        // The first receipt in the list must record this refused attempt as FAILED, which proves a
        // request was made and refused.
        assertEquals("FAILED", CardDatabase.getReceipts().get(0).getStatus());
    }

    @Test
    public void aBirthDateInTheCurrentYearIsRefusedWithoutARequest() throws Exception {
        register("27822");
        Card card = CardsJobsTest.card("1111");
        ValidationActivity screen = CardsJobsTest.validation(card, "DOB");
        // The year comes from the device clock, so the date always falls in the current year
        // whenever the test runs.
        CardsJobsTest.pickDate(screen, Calendar.getInstance().get(Calendar.YEAR), 1, 1);
        click(screen.findViewById(R.id.btnValidate));
        HostLauncher.settle(5000);
        assertFalse(screen.isFinishing());
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // The screen must show either no dialog or one without the result screen's OK button, so
        // no validation result came back.
        assertTrue(shown == null || shown.findViewById(R.id.btnOk) == null);
        // The card stays stored, unlike the unsupported card in the next test, which is deleted.
        assertNotNull(CardDatabase.getCard(card.cardId));
    }

    @Test
    public void aCardWithoutThreeDSecureIsRefusedAndRemoved() throws Exception {
        register("27822");
        Card card = CardsJobsTest.card("0002");
        Validate3DsActivity bank = launch(Validate3DsActivity.class, intent(Validate3DsActivity.class).putExtra("cardId", card.cardId));
        // With no click, the screen opens a dialog as it starts, and its message must be the
        // card_not_supported text.
        AlertDialog refused = awaitDialog(AlertDialog.class);
        assertEquals(bank.getString(R.string.card_not_supported),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        click(refused.getButton(DialogInterface.BUTTON_POSITIVE));
        // Comparing against the refused dialog makes the wait skip the dialog just dismissed and
        // stop only at the next AlertDialog.
        until(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the second dialog both closes the screen and deletes the card from the
        // database.
        assertTrue(bank.isFinishing());
        assertNull(CardDatabase.getCard(card.cardId));
    }

    @Test
    public void aShortCvvIsRefusedBeforeAnyRequest() throws Exception {
        register("27821");
        // An empty ResponseBean is enough product data to open the screen, because the CVV check
        // runs before anything reads it.
        Auth3DsCompleteActivity cvv = launch(Auth3DsCompleteActivity.class,
                intent(Auth3DsCompleteActivity.class).putExtra("product", new ResponseBean()));
        ((EditText) cvv.findViewById(R.id.edtCvv)).setText("45");
        cvv.authProceed(null);
        assertNotNull(((EditText) cvv.findViewById(R.id.edtCvv)).getError());
        assertFalse(cvv.isFinishing());
    }

    @Test
    public void relinkingToAnotherNumberIsRefused() throws Exception {
        register("27821");
        CardInfo info = new CardInfo();
        info.cardId = CardsJobsTest.card("0007").cardId;
        RelinkCardActivity relink = launch(RelinkCardActivity.class, intent(RelinkCardActivity.class).putExtra("cardinfo", info));
        ((EditText) relink.findViewById(R.id.countryCode)).setText("27");
        ((EditText) relink.findViewById(R.id.mobileNumber)).setText("0830000001");
        relink.relinkCard(null);
        until(relink::isFinishing);
        assertEquals("FAILED", CardDatabase.getReceipts().get(0).getStatus());
    }

    @Test
    public void buyingAVoucherPicksAmongCardsOnly() throws Exception {
        // assumeTrue skips this test, rather than failing it, when the wallet is not CAPITEC.
        assumeTrue(capitec());
        register("27821");
        SelectCardActivity pick = launch(SelectCardActivity.class, intent(SelectCardActivity.class)
                .putExtra("isBuyingVoucher", true));
        RecyclerView rv = pick.findViewById(R.id.rvSelectCards);
        // Five cards are stored but only three are listed, so the picker leaves out some stored
        // entries when isBuyingVoucher is set.
        assertEquals(5, CardDatabase.getCards().size());
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void aZeroAmountOrShortNumberIsRefusedOnTheAmountScreen() throws Exception {
        assumeTrue(capitec());
        String own = register("27821");
        // The predicate answers false only for PaymentMethodActivity, and wasStarted at the end
        // checks whether that screen was requested.
        HostLauncher.follow = c -> c != PaymentMethodActivity.class;
        VoucherAmountActivity screen = launch(VoucherAmountActivity.class, intent(VoucherAmountActivity.class));
        // The own number appearing in ownNumberTv shows that the screen has loaded before any
        // input is typed.
        until(() -> own.equals(((TextView) screen.findViewById(R.id.ownNumberTv)).getText().toString()));
        EditText amount = screen.findViewById(R.id.edtVoucherAmount);
        // An amount of 0 fails the check on the amount field.
        amount.setText("0");
        screen.continueToPayment(null);
        assertNotNull(amount.getError());
        // A valid amount of 20 is entered first, so the only remaining failure is the five-digit
        // other number.
        amount.setText("20");
        click(screen.findViewById(R.id.otherNumberRb));
        EditText number = screen.findViewById(R.id.mobileNumber);
        number.setText("08312");
        screen.continueToPayment(null);
        assertNotNull(number.getError());
        HostLauncher.settle(3000);
        assertFalse(wasStarted(PaymentMethodActivity.class));
    }

    @Test
    public void aShortRelinkNumberIsRefusedWithoutARequest() throws Exception {
        register("27821");
        RelinkCardActivity relink = relinkScreen();
        // The receipts are counted before the attempt, so an equal count afterwards proves no
        // request recorded a receipt.
        int receipts = CardDatabase.getReceipts().size();
        EditText number = relink.findViewById(R.id.mobileNumber);
        number.setText("08312");
        relink.relinkCard(null);
        HostLauncher.settle(5000);
        assertNotNull(number.getError());
        assertFalse(relink.isFinishing());
        assertEquals(receipts, CardDatabase.getReceipts().size());
    }

    @Test
    public void aRelinkNumberWithTheInternationalPrefixIsTheOwnNumber() throws Exception {
        String msisdn = register("27821");
        RelinkCardActivity relink = relinkScreen();
        ((EditText) relink.findViewById(R.id.mobileNumber)).setText("00" + msisdn);
        relink.relinkCard(null);
        until(relink::isFinishing);
        assertEquals("SUCCESS", CardDatabase.getReceipts().get(0).getStatus());
    }

    /**
     * Creates a card, launches the relink screen with a CardInfo carrying only that card's id, and
     * fills in country code 27. Each caller then types the mobile number and calls relinkCard.
     */
    static RelinkCardActivity relinkScreen() {
        CardInfo info = new CardInfo();
        info.cardId = CardsJobsTest.card("0007").cardId;
        RelinkCardActivity relink = launch(RelinkCardActivity.class, intent(RelinkCardActivity.class).putExtra("cardinfo", info));
        ((EditText) relink.findViewById(R.id.countryCode)).setText("27");
        return relink;
    }

    /** The backend no longer knows this device: its calls are refused ("Device not registered"). */
    static void forgetDevice() {
        // The security data is removed first, and initApp then reloads the app state without it.
        // The backend no longer recognises the device in later calls.
        android.content.Context app = RuntimeEnvironment.getApplication();
        AppHelper.removeStoredValue(app, "COLUMN_SECURITY_DATA", true);
        AppHelper.initApp(app);
    }

    @Test
    public void aFailedRelinkKeepsTheScreenAndSaysSo() throws Exception {
        String msisdn = register("27821");
        RelinkCardActivity relink = relinkScreen();
        ((EditText) relink.findViewById(R.id.mobileNumber)).setText("0" + msisdn.substring(2));
        forgetDevice();
        relink.relinkCard(null);
        // The wait stops on either outcome, so a screen that wrongly finishes fails the next
        // assertion instead of timing out.
        until(() -> relink.isFinishing() || relink.findViewById(R.id.snackbar_text) != null);
        assertFalse(relink.isFinishing());
        assertEquals(relink.getString(R.string.network_error), ((TextView) relink.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void aFailedValidationIsShown() throws Exception {
        register("27822");
        ValidationActivity screen = CardsJobsTest.validation(CardsJobsTest.card("0007"), "SIMPLE");
        forgetDevice();
        click(screen.findViewById(R.id.btnValidate));
        // This wait allows up to 15000 for the failed request's snackbar, which is longer than the
        // other waits in this class.
        HostLauncher.runUntil(() -> screen.findViewById(R.id.snackbar_text) != null, 15000);
        assertEquals(screen.getString(R.string.network_error), ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFailedThreeDSecureRequestOffersARetry() throws Exception {
        register("27822");
        Card card = CardsJobsTest.card("8453");
        // The device is forgotten before launch because the three-D Secure request goes out as the
        // screen opens.
        forgetDevice();
        Validate3DsActivity bank = launch(Validate3DsActivity.class, intent(Validate3DsActivity.class).putExtra("cardId", card.cardId));
        AlertDialog retry = awaitDialog(AlertDialog.class);
        assertEquals(bank.getString(R.string.could_not_send), ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the screen without removing the card, unlike the
        // unsupported-card case where the card is deleted.
        click(retry.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(bank.isFinishing());
        assertNotNull(CardDatabase.getCard(card.cardId));
    }
}
