/*
 * Drives App2AppActivity with the intent forms another app or a payment link would send, then
 * follows its chain of screens, ProductDialogActivity and then PinDialogActivity. The outcome is
 * checked as the caller's result code and intent, a receipt dialog, or a browser intent to the
 * return URL. launch builds the activity on an explicit class and runs setup, while the
 * PayTestSupport helpers open the started screens, click views and wait for conditions. Every test
 * registers a number first, except the one checking that an unregistered device is sent to
 * RegisterActivity.
 */
package app.pay;

import static app.pay.PayTestSupport.await;
import static app.pay.PayTestSupport.click;
import static app.pay.PayTestSupport.host;
import static app.pay.PayTestSupport.open;
import static app.pay.PayTestSupport.registered;
import static app.pay.PayTestSupport.started;
import static app.pay.PayTestSupport.useCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.App2AppActivity;
import com.dravalor.masterpasslibrary.PinDialogActivity;
import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.RegisterActivity;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import app.core.AppHelper;
import app.model.Card;
import app.testsupport.AppTest;

/** Paying for another app or a payment link; the result goes back to the caller or its return URL. */
@RunWith(RobolectricTestRunner.class)
public class App2AppTest extends AppTest {

    /**
     * Put into links through Uri.encode, so its own colon and slashes survive as a single query
     * value or path segment.
     */
    private static final String RETURN_URL = "https://shop.example/done";

    private static App2AppActivity launch(Intent intent) {
        // setClass replaces any component on the intent so every form reaches App2AppActivity;
        // setup then runs it through create and resume, during which it starts its next screen.
        intent.setClass(RuntimeEnvironment.getApplication(), App2AppActivity.class);
        ActivityController<App2AppActivity> c = Robolectric.buildActivity(App2AppActivity.class, intent);
        return c.setup().get();
    }

    private static Intent purchase(String code) {
        // This form carries the product code only as an extra, with no data URI.
        return new Intent("com.dravalor.android.Purchase").putExtra("code", code);
    }

    @Test
    public void eachIntentFormOpensTheProduct() throws Exception {
        registered("27821");
        // Four forms: the purchase action; an NFC NDEF intent and a VIEW intent, each with code
        // and returnUrl as query parameters; and a custom-scheme VIEW whose path holds the code
        // followed by the encoded return URL.
        Intent[] forms = {
                purchase("COFFEE0001"),
                new Intent("android.nfc.action.NDEF_DISCOVERED",
                        Uri.parse("https://pay.example/?code=COFFEE0001&returnUrl=" + Uri.encode(RETURN_URL))),
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://pay.example/?code=COFFEE0001&returnUrl=" + Uri.encode(RETURN_URL))),
                new Intent(Intent.ACTION_VIEW, Uri.parse("masterpass.capitec.scheme://pay/COFFEE0001/" + Uri.encode(RETURN_URL))),
        };
        for (Intent form : forms) {
            App2AppActivity app2app = launch(form);
            Intent product = started(ProductDialogActivity.class);
            assertEquals("COFFEE0001", ((ResponseBean) product.getSerializableExtra("product")).getCode());
            // mobileFlow is expected to be true exactly for the forms that carry a data URI, which
            // is every form except the purchase action.
            assertEquals(form.getData() != null, app2app.mobileFlow);
            assertEquals(form.getData() != null ? RETURN_URL : "INVALID", App2AppActivity.returnUrl); // the first form leaves the start value
            assertTrue(app2app.isFinishing());
        }
    }

    @Test
    public void paymentInTheDialogReturnsTheTransactionToTheCaller() throws Exception {
        registered("27821");
        App2AppActivity app2app = launch(purchase("COFFEE0001"));
        open(ProductDialogActivity.class);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit_btn));

        open(PinDialogActivity.class);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.edtCvv)).setText("123");
        ((EditText) pin.findViewById(R.id.pin_input)).setText("1234");
        // With CVV 123 and PIN 1234 the payment is approved; the same flow with PIN 9999 yields
        // result code 2 in the declined test.
        click(pin.findViewById(R.id.submit_btn));

        await(() -> !app2app.parsed);
        // Result code 0 together with a transactionId above 0 is what the caller receives here for
        // an approved payment.
        assertEquals(0, shadowOf(app2app).getResultCode());
        assertTrue(shadowOf(app2app).getResultIntent().getLongExtra("transactionId", 0) > 0);
    }

    @Test
    public void linkWithoutReturnUrlShowsTheReceiptInTheDialog() throws Exception {
        registered("27821");
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example/?code=COFFEE0001")));
        open(ProductDialogActivity.class);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit_btn));
        PinDialogActivity pinScreen = open(PinDialogActivity.class);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.edtCvv)).setText("123");
        ((EditText) pin.findViewById(R.id.pin_input)).setText("1234");
        click(pin.findViewById(R.id.submit_btn));

        // With no returnUrl, the receipt appears in an AlertDialog holding a web view; the wait
        // polls until that dialog, not an earlier one, is the latest.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogWebview) != null);
        AlertDialog receipt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((WebView) receipt.findViewById(R.id.dialogWebview)).getLastLoadData().data.contains("Corner Coffee"));
        click(receipt.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the receipt dialog must also finish the PIN screen.
        assertTrue(pinScreen.isFinishing());
    }

    @Test
    public void cancelledLinkPaymentGoesBackToTheReturnUrl() throws Exception {
        registered("27821");
        // This link uses a different custom scheme from the other link tests; cancelling and then
        // confirming must start a VIEW intent to the return URL carrying CANCELED.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("masterpass.app.scheme://pay/COFFEE0001/" + Uri.encode(RETURN_URL))));
        ProductDialogActivity product = open(ProductDialogActivity.class);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(RETURN_URL));
        assertTrue(browser.getDataString().contains("CANCELED"));
        assertTrue(product.isFinishing());
    }

    @Test
    public void unregisteredDeviceIsSentToRegistration() {
        // No number is registered here, so the purchase is forwarded to RegisterActivity with the
        // app2app flag and the product code.
        host();
        launch(purchase("COFFEE0001"));
        Intent register = started(RegisterActivity.class);
        assertTrue(register.getBooleanExtra("app2app", false));
        assertEquals("COFFEE0001", register.getStringExtra("code"));
    }

    /** Pays COFFEE0001 for another app in the PIN dialog with that CVV and PIN (null: no PIN row); returns the caller's screen. */
    private static App2AppActivity payInDialog(String cvv, String pinText) throws Exception {
        App2AppActivity app2app = launch(purchase("COFFEE0001"));
        open(ProductDialogActivity.class);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit_btn));
        open(PinDialogActivity.class);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.edtCvv)).setText(cvv);
        // A null pinText leaves the PIN field untouched, for cards whose dialog has no PIN row.
        if (pinText != null) {
            ((EditText) pin.findViewById(R.id.pin_input)).setText(pinText);
        }
        click(pin.findViewById(R.id.submit_btn));
        await(() -> !app2app.parsed);
        return app2app;
    }

    @Test
    public void cardNotPresentPaysInTheDialogWithItsCvvAndDoesNotKeepIt() throws Exception {
        registered("27821");
        // With the MAESTRO card in use, paying with CVV 789 and no PIN must succeed and leave no
        // CVV stored under that card's key.
        Card maestro = useCard("MAESTRO");
        App2AppActivity app2app = payInDialog("789", null);
        assertEquals(0, shadowOf(app2app).getResultCode());
        assertEquals("", AppHelper.getSecureValue(app2app, AppHelper.buildCvvKey(maestro.cardId)));
    }

    @Test
    public void declinedPaymentInTheDialogReturnsAFailureToTheCaller() throws Exception {
        registered("27821");
        // PIN 9999 is declined, and the caller receives result code 2.
        assertEquals(2, shadowOf(payInDialog("123", "9999")).getResultCode());
    }

    @Test
    public void codeOnlyLinkIsNotAnsweredAtAnEarlierLinksReturnUrl() throws Exception {
        registered("27821");
        // The first link records its returnUrl; the second, code-only link is then cancelled and
        // must start no browser intent, so the first link's address is not reused.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("masterpass.capitec.scheme://pay/COFFEE0001/" + Uri.encode(RETURN_URL))));
        started(ProductDialogActivity.class);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("masterpass.capitec.scheme://pay/COFFEE0001")));
        open(ProductDialogActivity.class);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
