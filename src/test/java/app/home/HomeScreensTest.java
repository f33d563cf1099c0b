/*
 * Starts a fresh process with HostLauncher.startProcess, then launches each screen home opens
 * directly with chosen extras rather than through home. Each test then clicks its buttons and
 * checks the recorded intents, the loaded media or page, and whether the screen finishes.
 */
package app.home;

import static app.home.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.AccountReadyActivity;
import com.dravalor.masterpasslibrary.Contact_UsActivity;
import com.dravalor.masterpasslibrary.GenericWebviewActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.SonicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.host.HostLauncher;
import app.testsupport.AppTest;

/** The screens home opens: contact us, the remote menu page, the new-user welcome, the sonic result. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends AppTest {

    @Test
    public void contactUsDialsAndMails() {
        HostLauncher.startProcess();
        Contact_UsActivity contact = launch(Contact_UsActivity.class);
        // Tapping the phone records an ACTION_DIAL intent with a tel: URI built from
        // support_phone; the email row records ACTION_SENDTO with mailto: and support_email.
        click(contact.findViewById(R.id.contactPhone));
        assertEquals(Uri.parse("tel:" + contact.getString(R.string.support_phone)), lastStarted(Intent.ACTION_DIAL).getData());
        click(contact.findViewById(R.id.contactEmail));
        assertEquals("mailto:" + contact.getString(R.string.support_email), lastStarted(Intent.ACTION_SENDTO).getDataString());
        // The toolbar's up item (android.R.id.home) must finish the screen.
        shadowOf(contact).clickMenuItem(android.R.id.home);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void remoteMenuPageShowsItsUrlAndNeedsOne() {
        HostLauncher.startProcess();
        GenericWebviewActivity page = launch(GenericWebviewActivity.class,
                new Intent(app(), GenericWebviewActivity.class).putExtra("URL", "http://127.0.0.1:8090/vouchers"));
        WebView web = page.findViewById(R.id.genericWebView);
        assertEquals("http://127.0.0.1:8090/vouchers", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Calls the page's WebViewClient directly with a mailto link; step() lets the resulting
        // ACTION_SENDTO start be recorded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com");
        step();
        assertEquals("mailto:help@example.com", lastStarted(Intent.ACTION_SENDTO).getDataString());

        // Built outside the host and with no URL extra, the page finishes during setup.
        GenericWebviewActivity none = Robolectric.buildActivity(GenericWebviewActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }

    @Test
    public void welcomeClosesWithoutClearingTheNewUserFlag() {
        HostLauncher.startProcess();
        AccountReadyActivity ready = launch(AccountReadyActivity.class);
        click(ready.findViewById(R.id.btnClose));
        assertTrue(ready.isFinishing());
        // The welcome screen closes without setting isNewUser false.
        assertTrue(!prefs().contains("isNewUser") || prefs().getBoolean("isNewUser", false)); // left for the home screen
    }

    @Test
    public void sonicResultPlaysTheSchemeClipAndOpensTheReceipt() {
        HostLauncher.startProcess();
        // Followed so SonicActivity is brought up, while ReceiptActivity is only recorded.
        follow(SonicActivity.class);
        Intent result = new Intent(app(), SonicActivity.class).putExtra("cardType", "MASTER")
                .putExtra("amount", "R 35.00").putExtra("merchant", "Corner Coffee").putExtra("receiptId", 9001L);
        SonicActivity sonic = launch(SonicActivity.class, result);
        VideoView video = sonic.findViewById(R.id.videoView);
        // A MASTER card type plays the raw sonic clip; the video URI ends with that resource id.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.sonic));
        assertEquals("R 35.00", ((TextView) sonic.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals("Corner Coffee", ((TextView) sonic.findViewById(R.id.mechantname)).getText().toString());
        // View receipt starts ReceiptActivity with receiptId 9001 and finishes the result screen.
        click(sonic.findViewById(R.id.btnViewReceipt));
        assertEquals(9001L, awaitStarted(ReceiptActivity.class).getLongExtra("receiptId", 0));
        assertTrue(sonic.isFinishing());

        // Copying the intent keeps the other extras and changes only the card type, so VISA
        // selects the success clip instead.
        SonicActivity visa = launch(SonicActivity.class, new Intent(result).putExtra("cardType", "VISA"));
        assertTrue(shadowOf((VideoView) visa.findViewById(R.id.videoView)).getVideoURIString().endsWith("/" + R.raw.success));
        click(visa.findViewById(R.id.btnDone));
        assertTrue(visa.isFinishing());
    }
}
