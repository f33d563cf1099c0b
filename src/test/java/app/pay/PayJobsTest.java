/*
 * Runs the purchase flow under Robolectric one screen at a time and checks what the user sees on
 * each. Each test registers a device through registered. It then reaches the product dialog from a
 * scanner result or through productDialog, presses submit, and proves the payment on the PIN, 3-D
 * Secure or password screens that follow. Android launches no screens here: open and started take
 * the next intent the app queued and build that activity, so each step must come in the order the
 * app starts screens. Layouts differ by the wallet_id resource, so assertions branch on
 * capitecWallet(), and enterPin, paidAmount and failure hide that split.
 */
package app.pay;

import static org.junit.Assume.assumeTrue;

import static app.pay.PayTestSupport.app;
import static app.pay.PayTestSupport.await;
import static app.pay.PayTestSupport.capitecWallet;
import static app.pay.PayTestSupport.click;
import static app.pay.PayTestSupport.open;
import static app.pay.PayTestSupport.productDialog;
import static app.pay.PayTestSupport.registered;
import static app.pay.PayTestSupport.started;
import static app.pay.PayTestSupport.text;
import static app.pay.PayTestSupport.useCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.Auth3DsActivity;
import com.dravalor.masterpasslibrary.Auth3DsCompleteActivity;
import com.dravalor.masterpasslibrary.AuthInfoActivity;
import com.dravalor.masterpasslibrary.CaptureActivityAnyOrientation;
import com.dravalor.masterpasslibrary.PayBillsFailedActivity;
import com.dravalor.masterpasslibrary.PayBillsSuccessActivity;
import com.dravalor.masterpasslibrary.PinActivity;
import com.dravalor.masterpasslibrary.PrepaidFailedActivity;
import com.dravalor.masterpasslibrary.PrepaidSuccessActivity;
import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.QueryActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.ScanActivity;
import com.dravalor.masterpasslibrary.SecureCodeActivity;
import com.dravalor.masterpasslibrary.SelectCardActivity;
import com.dravalor.masterpasslibrary.SonicActivity;
import com.dravalor.masterpasslibrary.data.JSAuth3DsObject;
import com.dravalor.masterpasslibrary.data.JSObject;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppHelper;
import app.model.Card;
import app.storage.CardDatabase;
import app.testsupport.AppTest;

/** Paying from the user's side: scan or type a code, review the product, prove the payment, see the result. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest extends AppTest {

    /** Fills the PIN screen's visible fields and proceeds; returns the screen. */
    private static PinActivity enterPin(String pin, String cvv) {
        // open waits for the intent the app queued for PinActivity, so this helper only works
        // after a click that makes the app start that screen.
        PinActivity screen = open(PinActivity.class);
        ((EditText) screen.findViewById(R.id.edtCvv)).setText(cvv);
        ((EditText) screen.findViewById(capitecWallet() ? R.id.pinView : R.id.pin_input)).setText(pin);
        // click idles the main looper after performClick, so work the proceed button posts runs
        // before the caller looks for the next screen.
        click(screen.findViewById(R.id.pinProceedButton));
        // The screen is returned so callers can later check whether it is finishing, as the
        // referrer test does.
        return screen;
    }

    /** Opens the success the wallet shows (CAPITEC: its result screen, the other: the sonic screen); returns its amount. */
    private static String paidAmount() {
        // Each branch opens the success screen its wallet starts. Asking for the other class would
        // leave started waiting for its 30000 ms timeout in await and then fail with "timed out".
        return capitecWallet() ? text(open(PayBillsSuccessActivity.class), R.id.successAmount)
                : text(open(SonicActivity.class), R.id.tvAmount);
    }

    /** Opens the failure the wallet shows (CAPITEC: its result screen, the other: the receipt) and returns its text. */
    private static String failure() {
        // The other wallet shows the failure as HTML loaded into the receipt's WebView, so the
        // text comes from the data of the last loadDataWithBaseURL call and not from a TextView.
        return capitecWallet() ? text(open(PayBillsFailedActivity.class), R.id.failureReason)
                : shadowOf((WebView) open(ReceiptActivity.class).findViewById(R.id.receiptView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Follows a code from the camera scanner to the product dialog without calling productDialog,
     * so it also checks the intents the scan screen sends.
     */
    @Test
    public void scannedCodeIsLookedUpAndItsProductShown() throws Exception {
        registered("27821");
        // setup runs ScanActivity through its lifecycle, and that already launches the scanner for
        // a result.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ShadowActivity.IntentForResult scanner = shadowOf(scan).getNextStartedActivityForResult();
        // The scanner has to be the capture activity and must be limited to QR codes, or the
        // result handed back below would not match what the app asked for.
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scanner.intent.getStringExtra(Intents.Scan.FORMATS));

        // the camera is the host's: the scanner hands its result back as it would
        shadowOf(scan).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "COFFEE0001").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // Once it has a result, the scan screen hands the code on and finishes.
        assertTrue(scan.isFinishing());

        Intent lookup = started(QueryActivity.class);
        // The lookup is tagged SCAN here. productDialog and the rules tests send MANUAL or MENU
        // instead.
        assertEquals("SCAN", lookup.getStringExtra("method"));
        // Running QueryActivity performs the lookup, and on a known code it starts
        // ProductDialogActivity, which open below picks up.
        Robolectric.buildActivity(QueryActivity.class, lookup).setup();
        open(ProductDialogActivity.class);
        // The product is shown as a dialog over the activity, so the fields are read from the
        // latest dialog and not from the activity's views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Corner Coffee", text(dialog, R.id.tvMerchant));
        assertEquals("R 35.00", text(dialog, R.id.tvAmountTitle));
        // Only the trailing digits of the card line are compared, so this holds however the rest
        // of the number is shown.
        assertTrue(text(dialog, R.id.cardNumber).endsWith("0007"));
    }

    @Test
    public void payWithPinShowsSuccessAndReceipt() throws Exception {
        registered("27821");
        // productDialog looks the code up as MANUAL and returns the dialog that opens.
        Dialog dialog = productDialog("COFFEE0001");
        click(dialog.findViewById(R.id.submit_btn));

        enterPin("1234", "123");
        // Read once and reused, because each result view id below depends on the wallet.
        boolean capitec = capitecWallet();
        Activity done = capitec ? open(PayBillsSuccessActivity.class) : open(SonicActivity.class);
        assertEquals("Corner Coffee", text(done, capitec ? R.id.successMerchant : R.id.mechantname));
        assertEquals("R 35.00", text(done, capitec ? R.id.successAmount : R.id.tvAmount));
        // -1 is only a default. If receiptId were missing, getReceipt would be asked for id -1.
        long receiptId = done.getIntent().getLongExtra("receiptId", -1);
        // The receipt stored in CardDatabase must already be marked SUCCESS when the success
        // screen opens.
        assertEquals("SUCCESS", CardDatabase.getReceipt(receiptId).getStatus());

        click(done.findViewById(capitec ? R.id.viewReceiptButton : R.id.btnViewReceipt));
        // The default here is -2 and not -1. If neither intent carried receiptId, -1 against -2
        // still fails instead of passing by accident.
        assertEquals(receiptId, started(ReceiptActivity.class).getLongExtra("receiptId", -2));
    }

    @Test
    public void wrongPinIsAnsweredWithTheBackendsReason() throws Exception {
        registered("27821");
        click(productDialog("COFFEE0001").findViewById(R.id.submit_btn));
        // The backend refuses 9999 for this device, and failure() returns whatever the wallet
        // shows for that refusal.
        enterPin("9999", "123");
        assertTrue(failure().contains("Incorrect PIN"));
    }

    @Test
    public void cardNotPresentPaysWithCvvAndDoesNotKeepIt() throws Exception {
        registered("27821");
        // useCard makes the MAESTRO card the default, as picking it in the card list does, and
        // returns it so its cardId can be checked below.
        Card maestro = useCard("MAESTRO");
        click(productDialog("COFFEE0001").findViewById(R.id.submit_btn));

        PinActivity screen = open(PinActivity.class);
        // For this card the PIN row is hidden and only the CVV is asked for.
        assertFalse(screen.findViewById(R.id.layout_pin_row).isShown());
        ((EditText) screen.findViewById(R.id.edtCvv)).setText("789");
        click(screen.findViewById(R.id.pinProceedButton));
        assertEquals("R 35.00", paidAmount());
        // After paying, the secure value under this card's CVV key reads back as empty, so the CVV
        // typed for this payment was not kept.
        assertEquals("", AppHelper.getSecureValue(screen, AppHelper.buildCvvKey(maestro.cardId)));
    }

    @Test
    public void secureCodeBankPageCompletesThePurchase() throws Exception {
        registered("27821");
        // With VISA as the default card, submit leads to SecureCodeActivity instead of the PIN
        // screen.
        useCard("VISA");
        click(productDialog("COFFEE0001").findViewById(R.id.submit_btn));

        SecureCodeActivity secure = open(SecureCodeActivity.class);
        WebView web = secure.findViewById(R.id.secureCodeWebView);
        // The page is loaded asynchronously and may come through either load call, so the looper
        // is idled until one has happened.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null || shadowOf(web).getLastLoadData() != null);
        String form = shadowOf(web).getLastLoadData().data;
        // bankApproves posts the loaded form over HTTP as the web view would, presses approve, and
        // returns the PaRes the final page passes to the bridge.
        String paRes = PayTestSupport.bankApproves(form);
        ((JSObject) shadowOf(web).getJavascriptInterface("Nix")).handle(paRes);

        PinActivity pin = open(PinActivity.class);     // no PIN: the bank page proved it; the CVV is still asked
        assertFalse(pin.findViewById(R.id.layout_pin_row).isShown());
        ((EditText) pin.findViewById(R.id.edtCvv)).setText("456");
        click(pin.findViewById(R.id.pinProceedButton));
        assertEquals("R 35.00", paidAmount());
    }

    @Test
    public void cancelAsksFirstAndChangeCardOffersTheAcceptedOnes() throws Exception {
        registered("27821");
        Dialog dialog = productDialog("VISAONLY01");
        // The static instance is the activity behind the dialog. changeCard and the finishing
        // checks need it, not the dialog.
        ProductDialogActivity product = ProductDialogActivity.instance;
        assertEquals("This card is not supported", text(dialog, R.id.cardNumber));

        // changeCard is called directly with no view. It starts SelectCardActivity with the
        // product's accepted schemes and payment kinds as string extras.
        product.changeCard(null);
        Intent pick = started(SelectCardActivity.class);
        assertEquals("VISA", pick.getStringExtra("acceptedCards"));
        assertEquals("Credit", pick.getStringExtra("acceptedPayments"));

        click(dialog.findViewById(R.id.cancel_btn));
        AlertDialog confirm =
                (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing cancel alone only shows a confirmation, so the product screen must still be
        // running at this point.
        assertFalse(product.isFinishing());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Only the positive button of the confirmation finishes the product screen.
        assertTrue(product.isFinishing());
    }

    @Test
    public void profilePasswordPaysOnceTheCardIsAuthenticated() throws Exception {
        // A different prefix from the other tests. With it, ONLINE0001 takes the authentication
        // path below instead of the PIN path.
        registered("27823");
        click(productDialog("ONLINE0001").findViewById(R.id.submit_btn));   // Masterpass data, another bank

        // proceed is called with no view, as changeCard is above, to move on from the info screen.
        open(AuthInfoActivity.class).proceed(null);
        Auth3DsActivity auth = open(Auth3DsActivity.class);
        WebView web = auth.findViewById(R.id.secureCodeWebView);
        // Here only getLastLoadData is awaited, because the next line reads the form from that
        // call.
        await(() -> shadowOf(web).getLastLoadData() != null);
        ((JSAuth3DsObject) shadowOf(web).getJavascriptInterface("Nix"))
                .handle(PayTestSupport.bankApproves(shadowOf(web).getLastLoadData().data));
        // After the bank page approves, the CVV is asked for on a separate completion screen
        // before the password.
        Auth3DsCompleteActivity cvv = open(Auth3DsCompleteActivity.class);
        ((EditText) cvv.findViewById(R.id.edtCvv)).setText("123");
        // authProceed is also called with no view.
        cvv.authProceed(null);

        // The screen used for this payment is PinActivity, but here it takes the profile password,
        // entered in password_input.
        PinActivity password = open(PinActivity.class);
        ((EditText) password.findViewById(R.id.password_input)).setText("Secret123");
        click(password.findViewById(R.id.pinProceedButton));
        assertEquals("R 499.99", paidAmount());
    }

    @Test
    public void resultScreenFollowsTheKindOfPurchase() throws Exception {
        assumeTrue(capitecWallet()); // the other wallet has one success and one failure screen for every kind
        Application app = registered("27821");
        // Mode 0 is MODE_PRIVATE. The file name comes from the same resource the app reads.
        SharedPreferences prefs =
                app.getSharedPreferences(app.getString(R.string.preference_file_key), 0);
        // commit writes synchronously, so vasType is in place before the click reads it. With
        // apply the next step could still see the old value.
        prefs.edit().putString("vasType", app.getString(R.string.buy_airtime_data)).commit();
        click(productDialog("COFFEE0001").findViewById(R.id.submit_btn));
        enterPin("1234", "123");
        // A successful purchase with vasType set to buy_airtime_data ends on the prepaid success
        // screen.
        assertEquals(app.getString(R.string.prepaid), text(open(PrepaidSuccessActivity.class), R.id.successTitle));

        prefs.edit().putString("vasType", app.getString(R.string.pay_with_card)).commit();
        click(productDialog("COFFEE0001").findViewById(R.id.submit_btn));
        enterPin("9999", "123");
        // With vasType set to pay_with_card, the refused PIN opens PrepaidFailedActivity and sets
        // isFromBuyVoucher. The check reads the intent and does not open the screen.
        assertTrue(started(PrepaidFailedActivity.class).getBooleanExtra("isFromBuyVoucher", false));
    }

    @Test
    public void referrerPaymentReturnsToItsCallbackUrl() throws Exception {
        registered("27821");
        // The lookup is started as an install-referrer call, carrying the URL the app must report
        // back to.
        Robolectric.buildActivity(QueryActivity.class, new Intent(app(), QueryActivity.class).putExtra("code", "COFFEE0001")
                .putExtra("method", "InstallReferrer").putExtra("callbackUrl", "http://127.0.0.1:8090/done")).setup();
        // open is used here only to get the activity, so that its finishing can be checked at the
        // end.
        ProductDialogActivity product = open(ProductDialogActivity.class);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit_btn));
        PinActivity pin = enterPin("1234", "123");

        // The app hands the callback URL to a chooser, so the payment's outcome travels in the URL
        // of the view intent wrapped inside it.
        Intent chooser = started(Intent.ACTION_CHOOSER);
        String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
        // The callback URL is kept as the prefix, and the result is added to it so that it
        // contains SUCCESS.
        assertTrue(url.startsWith("http://127.0.0.1:8090/done") && url.contains("SUCCESS"));
        // After a referrer payment both the PIN screen and the product screen finish, which
        // returns the user to the caller.
        assertTrue(pin.isFinishing() && product.isFinishing());
    }
}
