/*
 * Robolectric tests follow the voucher purchase: amount screen, then payment options, then either
 * card payment with CVV and PIN ending on a success or failure screen, or a cash or till
 * confirmation ending on a pending receipt. The @Before assumption skips the whole class unless
 * the wallet is CAPITEC. amountScreen waits until the registered number is shown. paymentMethod
 * opens the options screen directly with the amount and number extras, and sets the access token
 * that the amount screen would otherwise store. HostLauncher.started is cleared between steps so
 * that awaitStarted matches only a start made after the clear.
 */
package app.cards;

import static app.cards.CardsHost.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.BuyVoucherSuccessActivity;
import com.dravalor.masterpasslibrary.PayWithCashConfirmationActivity;
import com.dravalor.masterpasslibrary.PaymentMethodActivity;
import com.dravalor.masterpasslibrary.PinActivity;
import com.dravalor.masterpasslibrary.PrepaidFailedActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.VoucherAmountActivity;
import com.dravalor.masterpasslibrary.VoucherCardPaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.host.HostLauncher;
import app.storage.CardDatabase;
import app.storage.SessionCache;
import app.testsupport.AppTest;

/** One test per voucher job (issue 10), each from the screen where the user starts it. Vouchers are CAPITEC's. */
@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest extends AppTest {

    @Before
    public void capitecWallet() {
        assumeTrue(capitec());
    }

    /**
     * Casts the found view to TextView, so an id whose view is not a TextView throws
     * ClassCastException.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static VoucherAmountActivity amountScreen(String msisdn) {
        HostLauncher.follow = c -> c != PaymentMethodActivity.class;
        VoucherAmountActivity screen = launch(VoucherAmountActivity.class, intent(VoucherAmountActivity.class));
        until(() -> msisdn.equals(text(screen, R.id.ownNumberTv)));
        return screen;
    }

    static PaymentMethodActivity paymentMethod(String amount, String msisdn) {
        // The access token is set to the number itself, which matches what the amount screen is
        // shown to store later in this class.
        SessionCache.setAccessToken(msisdn);
        return launch(PaymentMethodActivity.class, intent(PaymentMethodActivity.class)
                .putExtra("voucherAmount", amount).putExtra("voucherMsisdn", msisdn));
    }

    @Test
    public void choosingAnAmountForTheOwnNumberOrAnotherGoesToPaymentOptions() throws Exception {
        String own = register("27821");
        VoucherAmountActivity screen = amountScreen(own);
        ((EditText) screen.findViewById(R.id.edtVoucherAmount)).setText("50");
        screen.continueToPayment(null);
        Intent next = awaitStarted(PaymentMethodActivity.class);
        // The amount typed as 50 is passed on with an R prefix, as R50.
        assertEquals("R50", next.getStringExtra("voucherAmount"));
        assertEquals(own, next.getStringExtra("voucherMsisdn"));
        assertEquals(own, SessionCache.getAccessToken());

        // Without this clear, the next awaitStarted could match the PaymentMethodActivity start
        // from the own-number step.
        HostLauncher.started.clear();
        click(screen.findViewById(R.id.otherNumberRb));
        ((EditText) screen.findViewById(R.id.mobileNumber)).setText("0831234567");
        screen.continueToPayment(null);
        // A local number is passed on in international form: 0831234567 loses its leading 0 and
        // gains 27, giving 27831234567.
        assertEquals("27831234567", awaitStarted(PaymentMethodActivity.class).getStringExtra("voucherMsisdn"));
    }

    @Test
    public void paymentOptionsShowTheBackendsFees() throws Exception {
        String own = register("27821");
        PaymentMethodActivity screen = paymentMethod("R50", own);
        assertEquals("Card", text(screen, R.id.payWithCardTv));
        // Each option shows its fee format: card and ATM as fixed rand amounts, and the till as a
        // percentage.
        assertEquals("(Fee: R0.00)", text(screen, R.id.payWithCardFeesTv));
        assertEquals("Cash at an ATM", text(screen, R.id.payWithCashTv));
        assertEquals("(Fee: R10.00)", text(screen, R.id.payWithCashFeesTv));
        assertEquals("Pay at a till", text(screen, R.id.payAtPickNPayTv));
        assertEquals("(Fees: 2.5%)", text(screen, R.id.payAtPickNPayFeesTv));
    }

    @Test
    public void payingByCardEndsOnTheVoucherBoughtScreen() throws Exception {
        String own = register("27821");
        // A default card is set so that the card payment screen has a card to charge.
        CardDatabase.setDefaultCard(CardsJobsTest.card("0007").cardId);
        PaymentMethodActivity screen = paymentMethod("R50", own);
        // No option is clicked, so the selection proceeds with card payment, as awaitStarted
        // expects.
        screen.handlePaymentSelection(null);
        awaitStarted(VoucherCardPaymentActivity.class);
        VoucherCardPaymentActivity pay = (VoucherCardPaymentActivity) HostLauncher.top();
        // The expected text starts with a space and shows the amount with its fee, which is zero
        // for card payment.
        assertEquals(" R50.00 (fee R0.00)", text(pay, R.id.voucherTotalAmountTv));
        click(pay.findViewById(R.id.continueBtn));
        awaitStarted(PinActivity.class);
        PinActivity pin = (PinActivity) HostLauncher.top();
        ((EditText) pin.findViewById(R.id.edtCvv)).setText("123");
        ((EditText) pin.findViewById(R.id.pinView)).setText("1234");
        click(pin.findViewById(R.id.pinProceedButton));
        awaitStarted(BuyVoucherSuccessActivity.class);
        BuyVoucherSuccessActivity done = (BuyVoucherSuccessActivity) HostLauncher.top();
        assertEquals("R50", text(done, R.id.voucherAmountTv));
        assertEquals(own, text(done, R.id.voucherMsisdnTv));
        assertEquals(" R50.00 (fee R0.00)", text(done, R.id.voucherTotalAmountTv));
    }

    @Test
    public void payingCashAtAnAtmOrATillAddsItsFeeAndOpensThePendingReceipt() throws Exception {
        String own = register("27821");
        // amount, option, till (PnP), total with the fee: the ATM's is fixed, the till's a percentage
        Object[][] ways = {{"R50", R.id.payWithCash, false, " R60.00 (fee R10.00)"},
                {"R100", R.id.payAtPickNPay, true, " R102.50 (fee R2.50)"}};
        for (Object[] way : ways) {
            // Cleared on each pass so that the second way's awaitStarted calls do not match starts
            // from the first.
            HostLauncher.started.clear();
            PaymentMethodActivity screen = paymentMethod((String) way[0], own);
            click(screen.findViewById((int) way[1]));
            screen.handlePaymentSelection(null);
            Intent next = awaitStarted(PayWithCashConfirmationActivity.class);
            assertEquals(way[2], next.getBooleanExtra("isPnp", false));
            PayWithCashConfirmationActivity confirm = (PayWithCashConfirmationActivity) HostLauncher.top();
            assertEquals(way[3], text(confirm, R.id.voucherTotalAmountTv));
            click(confirm.findViewById(R.id.continueBtn));
            Intent receipt = awaitStarted(ReceiptActivity.class);
            // The receipt id is read from the started intent, with 0 as the default when the extra
            // is missing. The cash receipt must stay PENDING until paid.
            assertEquals("PENDING", CardDatabase.getReceipt(receipt.getLongExtra("receiptId", 0)).getStatus());
        }
    }

    @Test
    public void aRefusedCardPaymentReachesTheVoucherFailureScreen() throws Exception {
        String own = register("27821");
        CardDatabase.setDefaultCard(CardsJobsTest.card("0007").cardId);
        PaymentMethodActivity screen = paymentMethod("R50", own);
        screen.handlePaymentSelection(null);
        awaitStarted(VoucherCardPaymentActivity.class);
        click(HostLauncher.top().findViewById(R.id.continueBtn));
        awaitStarted(PinActivity.class);
        PinActivity pin = (PinActivity) HostLauncher.top();
        ((EditText) pin.findViewById(R.id.edtCvv)).setText("123");
        ((EditText) pin.findViewById(R.id.pinView)).setText("9999");
        click(pin.findViewById(R.id.pinProceedButton));
        awaitStarted(PrepaidFailedActivity.class);
        PrepaidFailedActivity failed = (PrepaidFailedActivity) HostLauncher.top();
        assertEquals(failed.getString(R.string.payment_failed_error), text(failed, R.id.errorTitleTv));
    }

    @Test
    public void withoutCachedPaymentOptionsNoPaymentStarts() throws Exception {
        String own = register("27821");
        // With no cached options, the cash selection starts no confirmation screen.
        SessionCache.setPaymentOptions(null);
        PaymentMethodActivity screen = paymentMethod("R50", own);
        click(screen.findViewById(R.id.payWithCash));
        screen.handlePaymentSelection(null);
        assertFalse(wasStarted(PayWithCashConfirmationActivity.class));
    }
}
