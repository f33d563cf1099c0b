/*
 * Robolectric tests that drive the card and voucher screens end to end. Each test registers a
 * fresh user under a number prefix, whose wallet contents the backend chooses, and opens the
 * screen where the job starts. It then checks the outcome in CardDatabase, SessionCache, started
 * intents or shown dialogs. The helpers hide how the two wallet builds differ. When capitec() is
 * true, the card list is a fragment placed on CapitecHomeActivity and card options come from a
 * popup. Otherwise the list is HomeActivity's third tab and options go through the context menu.
 * Tests that apply to only one build skip themselves with assumeTrue.
 */
package app.cards;

import static app.cards.CardsHost.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.AddCardActivity;
import com.dravalor.masterpasslibrary.Auth3DsActivity;
import com.dravalor.masterpasslibrary.Auth3DsCompleteActivity;
import com.dravalor.masterpasslibrary.AuthInfoActivity;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.FailedCardActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.RelinkCardActivity;
import com.dravalor.masterpasslibrary.SelectCardActivity;
import com.dravalor.masterpasslibrary.SuccessCardActivity;
import com.dravalor.masterpasslibrary.Validate3DsActivity;
import com.dravalor.masterpasslibrary.Validate3DsCompleteActivity;
import com.dravalor.masterpasslibrary.ValidationActivity;
import com.dravalor.masterpasslibrary.data.JSAuth3DsObject;
import com.dravalor.masterpasslibrary.data.JSValidate3DsObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.core.AppHelper;
import app.home.CardListFragment;
import app.host.HostLauncher;
import app.model.Card;
import app.model.CardInfo;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;
import app.testsupport.AppTest;

/** One test per card job (issue 9), each from the screen where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest extends AppTest {

    /**
     * Finds a card by the tail of its cardHint: "0005" matches a hint ending in those digits.
     * Returns the first match in CardDatabase order, or null.
     */
    static Card card(String lastDigits) {
        for (Card c : CardDatabase.getCards()) {
            if (c.cardHint.endsWith(lastDigits)) return c;
        }
        return null;
    }

    /** The card list where the wallet shows it: CAPITEC home's "More > cards", else the home screen's cards tab. */
    static CardListFragment openCardList() {
        // follow rejects every class while the home screen comes up and is set back to accept all
        // just before the list is returned.
        HostLauncher.follow = c -> false;
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit makes the write synchronous, so "isNewUser" is false on disk before the home
        // activity is launched.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("isNewUser", false).commit();
        CardListFragment list;
        if (capitec()) {
            CapitecHomeActivity home = launch(CapitecHomeActivity.class, intent(CapitecHomeActivity.class));
            // In capitec() builds the test creates the fragment itself. commit only schedules the
            // transaction, so the wait below is what makes the view available.
            list = new CardListFragment();
            home.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, list).addToBackStack(null).commit();
        } else {
            HomeActivity home = launch(HomeActivity.class, intent(HomeActivity.class));
            ((TabLayout) home.findViewById(R.id.tabanim_tabs)).getTabAt(2).select();
            // Selecting tab index 2 makes the home screen create the fragment. The wait also
            // requires the static currentFragment to belong to this home instance, so a fragment
            // left from an earlier activity is not taken.
            until(() -> CardListFragment.currentFragment != null && CardListFragment.currentFragment.getActivity() == home);
            list = CardListFragment.currentFragment;
        }
        // Both paths need the view, because rows() and cardOption() look up views inside it.
        until(() -> list.getView() != null);
        HostLauncher.follow = c -> true;
        return list;
    }

    /** Row i's option: CAPITEC's popup, other wallets' context menu. */
    static void cardOption(CardListFragment list, int i, int popupOption, int menuTitle) {
        // Clicking the row opens the options. In capitec() builds an option is picked by its view
        // id in the latest popup. Otherwise it is picked through a menu item that carries only
        // menuTitle's text.
        click(row(rows(list), i));
        if (capitec()) {
            click(popup().getContentView().findViewById(popupOption));
        } else {
            list.onContextItemSelected(new RoboMenuItem().setTitle(list.getString(menuTitle)));
            // The same zero-timeout runUntil that click() uses after performClick, applied here
            // because onContextItemSelected is called directly.
            HostLauncher.runUntil(() -> true, 0);
        }
    }

    /**
     * Lays the list out at 1080x1920 on every call, so view holders exist for rows that just
     * changed.
     */
    static RecyclerView rows(CardListFragment list) {
        RecyclerView rv = list.getView().findViewById(R.id.rvCards);
        layout(rv);
        return rv;
    }

    static Dialog customDialog() {
        // Only a showing dialog with a btnOk view counts, so an AlertDialog without that button is
        // not taken.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnOk) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE, pressed on the latest showing
     * AlertDialog.
     */
    static void answer(int button) {
        click(awaitDialog(AlertDialog.class).getButton(button));
    }

    @Test
    public void cardListShowsCardsWithTheDefaultMarked() throws Exception {
        // Prefix 27821 gives a wallet with three cards, and in capitec() builds also two vouchers.
        register("27821");
        RecyclerView rv = rows(openCardList());
        assertEquals(3, rv.getAdapter().getItemCount());
        int marked = 0;
        // row() lays the list out again for each index. Exactly one row may show the cardDefault
        // marker.
        for (int i = 0; i < 3; i++) {
            if (row(rv, i).findViewById(R.id.cardDefault).getVisibility() == View.VISIBLE) marked++;
        }
        assertEquals(1, marked);
    }

    @Test
    public void switchingToVouchersListsTheVouchers() throws Exception {
        // Only capitec() builds have the voucher toggle.
        assumeTrue(capitec());
        register("27821");
        CardListFragment list = openCardList();
        click(list.getView().findViewById(R.id.rbVoucher));
        RecyclerView rv = rows(list);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The first voucher row's name ends with its amount.
        assertTrue(((TextView) row(rv, 0).findViewById(R.id.cardName)).getText().toString().endsWith("R50.00"));
        assertEquals(View.GONE, list.getView().findViewById(R.id.noVoucherView).getVisibility());
        // Switching back to rbCard refills the same adapter with the three cards.
        click(list.getView().findViewById(R.id.rbCard));
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void theVoucherTutorialLeadsToBuyingAVoucher() throws Exception {
        assumeTrue(capitec());
        register("27822");
        CardListFragment list = openCardList();
        click(list.getView().findViewById(R.id.rbVoucher));
        click(list.getView().findViewById(R.id.showVoucherBtn));
        AlertDialog tutorial = awaitDialog(AlertDialog.class);
        androidx.viewpager.widget.ViewPager pages = tutorial.findViewById(R.id.vpVoucherTutorial);
        View go = tutorial.findViewById(R.id.btnShowVoucher);
        // The go button stays hidden until the pager is moved to page index 2, which is done
        // without animation.
        assertEquals(View.GONE, go.getVisibility());
        pages.setCurrentItem(2, false);
        HostLauncher.runUntil(() -> true, 0);
        assertEquals(View.VISIBLE, go.getVisibility());
        click(go);
        awaitStarted(com.dravalor.masterpasslibrary.VoucherAmountActivity.class);
        // Going on closes the tutorial and stores the pay_with_card string under "vasType".
        assertFalse(tutorial.isShowing());
        assertEquals(list.getString(R.string.pay_with_card), list.requireActivity().getSharedPreferences(
                list.getString(R.string.preference_file_key), 0).getString("vasType", ""));
    }

    @Test
    public void anEmptyCardListShowsOnlyTheAddButtonsItsWalletWires() throws Exception {
        register("27829"); // no cards
        View list = openCardList().getView();
        // add_new_card_button shows only in capitec() builds, and addVoucherOrCard is hidden in
        // both builds when there are no cards.
        assertEquals(capitec() ? View.VISIBLE : View.GONE, list.findViewById(R.id.add_new_card_button).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.addVoucherOrCard).getVisibility());
    }

    @Test
    public void addingACardLinksItAndLeavesItPendingValidation() throws Exception {
        register("27821");
        AddCardActivity add;
        // capitec() builds reach AddCardActivity from the list's add button. Other builds launch
        // it directly with "intx" set to false.
        if (capitec()) {
            click(openCardList().getView().findViewById(R.id.addVoucherOrCard));
            awaitStarted(AddCardActivity.class);
            add = (AddCardActivity) HostLauncher.top();
        } else {
            add = launch(AddCardActivity.class, intent(AddCardActivity.class).putExtra("intx", false));
        }
        ((EditText) add.findViewById(R.id.edtCardNumber)).setText("378282246310005");
        ((EditText) add.findViewById(R.id.edtExpiry)).setText("1230");
        ((EditText) add.findViewById(R.id.edtCardHolder)).setText("T Mokoena");
        // Called directly with a null view, as a click handler would be.
        add.addCard(null);
        // The activity finishing marks success. The new card is then found by the last digits of
        // the number entered.
        until(add::isFinishing);
        Card amex = card("0005");
        assertNotNull(amex);
        // The head of SessionCache.pendingCards carries the new card's id in getAmount, meaning
        // the card awaits validation.
        assertEquals(amex.cardId, SessionCache.pendingCards.get(0).getAmount());
    }

    @Test
    public void settingADefaultMarksThatCard() throws Exception {
        register("27821");
        CardListFragment list = openCardList();
        Card before = CardDatabase.getDefaultCard();
        // Picks index 1 when the card at index 0 is the default, else index 0, so the chosen card
        // is never the current default.
        int other = CardDatabase.getCards().get(0).cardId == before.cardId ? 1 : 0;
        cardOption(list, other, R.id.option_set_default, R.string.set_as_default_card);
        assertNotEquals(before.cardId, CardDatabase.getDefaultCard().cardId);
        // The same index in getCards() is taken to be the clicked row, so list rows and database
        // order must agree.
        assertEquals(CardDatabase.getCards().get(other).cardId, CardDatabase.getDefaultCard().cardId);
    }

    @Test
    public void removingACardOpensItsReceipt() throws Exception {
        register("27821");
        CardListFragment list = openCardList();
        Card first = CardDatabase.getCards().get(0);
        cardOption(list, 0, R.id.option_delete, R.string.remove_card);
        // Removal asks for confirmation. It then opens ReceiptActivity with a positive receiptId
        // and leaves two rows.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent receipt = awaitStarted(ReceiptActivity.class);
        assertTrue(receipt.getLongExtra("receiptId", 0) > 0);
        assertNull(CardDatabase.getCard(first.cardId));
        assertEquals(2, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void vouchersAreRemovedOnlyWithoutBalance() throws Exception {
        assumeTrue(capitec());
        register("27821");
        CardListFragment list = openCardList();
        click(list.getView().findViewById(R.id.rbVoucher));
        RecyclerView rv = rows(list);
        List<Card> vouchers = new java.util.ArrayList<>();
        for (Card c : CardDatabase.getCards()) if ("Voucher".equals(c.product)) vouchers.add(c);
        // full is the index of the voucher with a positive balance. Balances of "0.00" and "50.00"
        // give full = 1, so the empty voucher is at index 0.
        int full = Double.parseDouble(vouchers.get(0).balance) > 0 ? 0 : 1;
        long fullId = vouchers.get(full).cardId;
        long emptyId = vouchers.get(1 - full).cardId;

        click(row(rv, full));
        click(popup().getContentView().findViewById(R.id.option_delete));
        // Deleting a voucher that still has balance only shows remove_voucher_message, and its OK
        // keeps the voucher.
        AlertDialog notice = awaitDialog(AlertDialog.class);
        assertEquals(list.getString(R.string.remove_voucher_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        click(notice.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(CardDatabase.getCard(fullId));

        // The empty voucher gets a confirmation and a receipt, and only it disappears.
        click(row(rv, 1 - full));
        click(popup().getContentView().findViewById(R.id.option_delete));
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitStarted(ReceiptActivity.class);
        assertNull(CardDatabase.getCard(emptyId));
        assertNotNull(CardDatabase.getCard(fullId));
    }

    @Test
    public void pickingACardSkipsCardsTheProductDoesNotAccept() throws Exception {
        register("27821");
        Card master = card("0007");
        Card visa = card("1111");
        // The default is set to the Mastercard first, so a rejected pick can be seen to leave it
        // unchanged.
        CardDatabase.setDefaultCard(master.cardId);
        // The product accepts only VISA credit cards.
        SelectCardActivity pick = launch(SelectCardActivity.class, intent(SelectCardActivity.class)
                .putExtra("acceptedCards", "VISA").putExtra("acceptedPayments", "Credit"));
        RecyclerView rv = pick.findViewById(R.id.rvSelectCards);
        List<Card> shown = CardDatabase.getCards();
        // findIn returns the element of shown itself, so indexOf finds it even if Card compares by
        // identity.
        click(row(rv, shown.indexOf(findIn(shown, master))));
        // A card the product does not accept keeps the screen open and the default unchanged. The
        // VISA card closes it and becomes the default.
        assertFalse(pick.isFinishing());
        assertEquals(master.cardId, CardDatabase.getDefaultCard().cardId);
        click(row(rv, shown.indexOf(findIn(shown, visa))));
        assertTrue(pick.isFinishing());
        assertEquals(visa.cardId, CardDatabase.getDefaultCard().cardId);
    }

    /**
     * Matches by cardId and returns null when no card matches.
     */
    static Card findIn(List<Card> cards, Card c) {
        for (Card x : cards) if (x.cardId == c.cardId) return x;
        return null;
    }

    @Test
    public void relinkingACardToTheOwnNumberStoresItsReceipt() throws Exception {
        String msisdn = register("27821");
        CardInfo info = new CardInfo();
        info.cardId = card("0007").cardId;
        info.expiryPrefix = 20;
        info.expiryMonth = 12;
        info.expiryYear = 30;
        int receipts = CardDatabase.getReceipts().size();
        RelinkCardActivity relink = launch(RelinkCardActivity.class, intent(RelinkCardActivity.class).putExtra("cardinfo", info));
        ((EditText) relink.findViewById(R.id.countryCode)).setText("27");
        ((EditText) relink.findViewById(R.id.mobileNumber)).setText("0" + msisdn.substring(2));
        // mobileNumber is "0" plus the msisdn after its first two digits, with country code 27. An
        // msisdn of 27821234567 is typed as 0821234567, which is the user's own number.
        relink.relinkCard(null);
        until(relink::isFinishing);
        // Exactly one receipt is added, and the newest one, at index 0, reads SUCCESS.
        assertEquals(receipts + 1, CardDatabase.getReceipts().size());
        assertEquals("SUCCESS", CardDatabase.getReceipts().get(0).getStatus());
    }

    /**
     * method is the validation kind the screen offers. The tests use "SIMPLE", "DOB" and "3DS".
     */
    static ValidationActivity validation(Card card, String method) {
        return launch(ValidationActivity.class, intent(ValidationActivity.class)
                .putExtra("cardId", card.cardId).putExtra("validationMethod", method));
    }

    @Test
    public void simpleValidationActivatesThePendingCard() throws Exception {
        register("27822");
        Card card = card("0007");
        // Under prefix 27822, card 0007 heads the pending list. After validation it no longer
        // heads that list but stays in the database.
        assertEquals(card.cardId, SessionCache.pendingCards.get(0).getAmount());
        ValidationActivity screen = validation(card, "SIMPLE");
        click(screen.findViewById(R.id.btnValidate));
        click(customDialog().findViewById(R.id.btnOk));
        assertTrue(screen.isFinishing());
        assertNotEquals(card.cardId, SessionCache.pendingCards.get(0).getAmount());
        assertNotNull(CardDatabase.getCard(card.cardId));
    }

    @Test
    public void dateOfBirthValidationSendsThePickedDate() throws Exception {
        register("27822");
        Card card = card("1111");
        ValidationActivity screen = validation(card, "DOB");
        // month is 1-based here. pickDate subtracts one because DatePickerDialog months are
        // 0-based, so 4 becomes 3.
        pickDate(screen, 1985, 4, 12);
        click(screen.findViewById(R.id.btnValidate));
        Dialog result = customDialog();
        // The confirmation names the card's product and last four digits.
        assertEquals("Your card Gold Credit *1111 is validated", ((TextView) result.findViewById(R.id.message)).getText().toString());
        click(result.findViewById(R.id.btnOk));
        assertTrue(screen.isFinishing());
    }

    static void pickDate(ValidationActivity screen, int year, int month, int day) {
        click(screen.findViewById(R.id.tvCardDob));
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("timePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month - 1, day);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void threeDSecureValidationEndsOnTheCardAddedScreen() throws Exception {
        register("27822");
        // Under prefix 27822, card 8453 is the one whose validation goes through the bank page.
        Card card = card("8453");
        ValidationActivity screen = validation(card, "3DS");
        click(screen.findViewById(R.id.btnValidate));
        awaitStarted(Validate3DsActivity.class);
        Validate3DsActivity bank = (Validate3DsActivity) HostLauncher.top();
        WebView web = bank.findViewById(R.id.secureCodeWebView);
        until(() -> shadowOf(web).getLastLoadData() != null);
        // bankPage posts the form the WebView loaded to the bank's decide URL and returns PaRes.
        // The test then hands PaRes to the "Nix" JavaScript interface itself.
        String paRes = bankPage(shadowOf(web).getLastLoadData().data, true);
        ((JSValidate3DsObject) shadowOf(web).getJavascriptInterface("Nix")).handle(paRes);
        awaitStarted(Validate3DsCompleteActivity.class);
        Validate3DsCompleteActivity cvv = (Validate3DsCompleteActivity) HostLauncher.top();
        ((EditText) cvv.findViewById(R.id.edtCvv)).setText("780"); // mistyped: the bank's answer stays usable
        cvv.authProceed(null);
        // A wrong CVV shows a snackbar error and keeps the screen open, so the retry with 789 goes
        // through.
        until(() -> cvv.findViewById(R.id.snackbar_text) != null);
        assertEquals("Error, please try again", ((TextView) cvv.findViewById(R.id.snackbar_text)).getText().toString());
        ((EditText) cvv.findViewById(R.id.edtCvv)).setText("789");
        cvv.authProceed(null);
        // capitec() builds end on SuccessCardActivity. Other builds show a "Card Authenticated"
        // dialog whose OK closes the screen.
        if (capitec()) {
            awaitStarted(SuccessCardActivity.class);
        } else {
            AlertDialog done = awaitDialog(AlertDialog.class);
            assertEquals("Card Authenticated", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
            click(done.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(cvv.isFinishing());
        }
        boolean active = false; // the backend's card list no longer has the card pending
        for (PaymentProto.Payment p : HomeActivity.sessionData.getProfileData(0).getInfo().getPaymentList()) {
            // A payment's getAmount carries the card id. The card must appear there and be active.
            active |= p.getAmount() == card.cardId && p.getActive();
        }
        assertTrue(active);
    }

    @Test
    public void decliningAValidationRemovesTheCard() throws Exception {
        register("27822");
        Card card = card("0007");
        ValidationActivity screen = validation(card, "SIMPLE");
        // Declining asks for confirmation, then shows the custom result dialog. The card is then
        // removed.
        click(screen.findViewById(R.id.btnDecline));
        answer(DialogInterface.BUTTON_POSITIVE);
        click(customDialog().findViewById(R.id.btnOk));
        assertTrue(screen.isFinishing());
        assertNull(CardDatabase.getCard(card.cardId));
    }

    @Test
    public void cancellingDuringThreeDSecureRemovesTheCard() throws Exception {
        register("27822");
        Card card = card("8453");
        Validate3DsActivity bank = launch(Validate3DsActivity.class, intent(Validate3DsActivity.class).putExtra("cardId", card.cardId));
        until(() -> shadowOf((WebView) bank.findViewById(R.id.secureCodeWebView)).getLastLoadData() != null);
        // Leaving mid-way asks twice. Confirming both removes the card and closes the screen.
        bank.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(bank.isFinishing());
        assertNull(CardDatabase.getCard(card.cardId));
    }

    @Test
    public void cardAuthenticationRunsFromInfoToBankPageToCvv() throws Exception {
        register("27821");
        Card visa = card("1111");
        // Visa is made the default. Because it is not yet 3-D Secure authenticated, buying starts
        // with AuthInfoActivity.
        CardDatabase.setDefaultCard(visa.cardId);
        assertFalse(visa.authed3ds);
        // The product comes from the backend lookup of "ONLINE0001" with "MANUAL".
        ProductDialogActivity product = launch(ProductDialogActivity.class, intent(ProductDialogActivity.class)
                .putExtra("product", AppHelper.buildResponse(HomeActivity.sessionData.queryLookup("ONLINE0001", "MANUAL").getFirstDetail())));
        product.purchaseNow(null);
        awaitStarted(AuthInfoActivity.class);
        // From here, follow rejects AuthInfoActivity only.
        HostLauncher.follow = c -> c != AuthInfoActivity.class;
        ((AuthInfoActivity) HostLauncher.top()).proceed(null);
        awaitStarted(Auth3DsActivity.class);
        WebView web = HostLauncher.top().findViewById(R.id.secureCodeWebView);
        until(() -> shadowOf(web).getLastLoadData() != null);
        ((JSAuth3DsObject) shadowOf(web).getJavascriptInterface("Nix")).handle(bankPage(shadowOf(web).getLastLoadData().data, true));
        awaitStarted(Auth3DsCompleteActivity.class);
        Auth3DsCompleteActivity cvv = (Auth3DsCompleteActivity) HostLauncher.top();
        ((EditText) cvv.findViewById(R.id.edtCvv)).setText("456");
        cvv.authProceed(null);
        // After the CVV, the card is marked authed3ds and PinActivity is started.
        until(cvv::isFinishing);
        assertTrue(CardDatabase.getCard(visa.cardId).authed3ds);
        awaitStarted(com.dravalor.masterpasslibrary.PinActivity.class);
    }

    @Test
    public void aDeclinedBankPageEndsOnTheFailureScreen() throws Exception {
        register("27822");
        Card card = card("8453");
        Validate3DsActivity bank = launch(Validate3DsActivity.class, intent(Validate3DsActivity.class).putExtra("cardId", card.cardId));
        WebView web = bank.findViewById(R.id.secureCodeWebView);
        until(() -> shadowOf(web).getLastLoadData() != null);
        ((JSValidate3DsObject) shadowOf(web).getJavascriptInterface("Nix")).handle(bankPage(shadowOf(web).getLastLoadData().data, false));
        awaitStarted(Validate3DsCompleteActivity.class);
        Validate3DsCompleteActivity cvv = (Validate3DsCompleteActivity) HostLauncher.top();
        ((EditText) cvv.findViewById(R.id.edtCvv)).setText("789");
        cvv.authProceed(null);
        // capitec() builds open FailedCardActivity. Other builds show a dialog starting "Card
        // Authentication Failed". In both, no success screen is started and the card is removed.
        if (capitec()) {
            awaitStarted(FailedCardActivity.class);
        } else {
            assertTrue(((TextView) awaitDialog(AlertDialog.class).findViewById(android.R.id.message)).getText().toString()
                    .startsWith("Card Authentication Failed"));
        }
        assertFalse(wasStarted(SuccessCardActivity.class));
        assertNull(CardDatabase.getCard(card.cardId));
    }
}
