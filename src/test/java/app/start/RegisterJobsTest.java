/*
 * Exercises the registration screen against the test backend, each test starting from a new
 * process with RegisterActivity already open. Tests drive it through the StartFlows helpers, which
 * type, tap and run the host's looper until a condition holds, then read back the SMS code the
 * backend issued for the full msisdn (dial code plus local number without its leading 0). Each
 * test sends a different number, so lastSmsCode returns only the code that test asked for.
 * Assertions branch on capitec() because the two wallet layouts report errors differently: one in
 * a separate error TextView, the other through the EditText's setError.
 */
package app.start;

import static app.start.StartFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.RegisterActivity;
import com.dravalor.masterpasslibrary.TermsActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.host.HostLauncher;
import app.model.Country;
import app.testsupport.TestBackend;
import app.testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest extends AppTest {

    /**
     * The activity opened in setUp; every step of a test acts on this one instance.
     */
    private RegisterActivity screen;

    @Before
    public void setUp() {
        // newProcess must run first: it resets the host and sets which activity classes it
        // actually brings up, and openRegistration then launches through that host.
        newProcess();
        screen = openRegistration();
    }

    /**
     * isShown is true only when the view and every ancestor are visible, so it tells which
     * registration step's layout is active.
     */
    private boolean shown(int id) {
        return view(screen, id).isShown();
    }

    @Test
    public void registersWithTheCodeSentBySms() {
        // The default country gives dial code 27, which the backend lookups below put in front of
        // the local number.
        assertEquals("27", text(screen, R.id.countryCode));
        sendNumber(screen, "0829000301");
        assertFalse(shown(R.id.sendMsisdnLayout));
        // The leading 0 is dropped: 0829000301 is sent as 27 + 829000301 = 27829000301.
        String code = TestBackend.lastSmsCode("27829000301");
        assertNotNull(code);
        enterCode(screen, code);
        // Home is recorded, not brought up, because the follow filter set by newProcess covers
        // only the start screens.
        Intent home = awaitStarted(homeClass());
        // Registration passes the string itself, while the splash path in StartJobsTest passes the
        // resource id as an int extra.
        assertEquals(str(R.string.home), home.getStringExtra("from"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickedCountryGivesTheDialCode() {
        // The entry is found by country name rather than by a fixed index, so a change in list
        // order does not matter.
        Spinner countries = view(screen, R.id.countrySpinner);
        int namibia = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Namibia".equals(((Country) countries.getItemAtPosition(i)).getName())) namibia = i;
        }
        countries.setSelection(namibia);
        // The selection is delivered through the looper, so the test waits for the dial code field
        // to change.
        await(() -> "264".equals(text(screen, R.id.countryCode)));
        // With dial code 264 the number is sent as 264 + 811000302 = 264811000302.
        sendNumber(screen, "811000302");
        assertNotNull(TestBackend.lastSmsCode("264811000302"));
    }

    @Test
    public void codeReadFromTheSmsIsValidated() {
        sendNumber(screen, "829000303");
        // These extras match what the SMS Retriever API delivers on success: a SUCCESS Status and
        // the full message text with the code inside it.
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE,
                "<#> Your code is " + TestBackend.lastSmsCode("27829000303") + "\nFA+9qCX9VSu");
        // No code is typed, so reaching home shows the activity's receiver pulled the code out of
        // the message and validated it.
        screen.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        awaitStarted(homeClass());
    }

    @Test
    public void resendSendsANewCodeAndCountsDown() {
        sendNumber(screen, "829000304");
        tap(view(screen, R.id.textview_resend));
        await(() -> str(R.string.otp_sent_success).equals(ShadowToast.getTextOfLatestToast()));
        // While counting down, the link reads resend_code_in, a space and the remaining time, and
        // is disabled.
        assertTrue(text(screen, R.id.textview_resend).startsWith(str(R.string.resend_code_in) + " "));
        assertFalse(view(screen, R.id.textview_resend).isEnabled());
        // the code sent last registers the device
        enterCode(screen, TestBackend.lastSmsCode("27829000304"));
        awaitStarted(homeClass());
    }

    @Test
    public void wrongCodeIsRefusedWithItsMessage() {
        sendNumber(screen, "829000305");
        String code = TestBackend.lastSmsCode("27829000305");
        // Picks a code that cannot be the real one: 11111, or 22222 when the backend happened to
        // issue 11111.
        enterCode(screen, code.equals("11111") ? "22222" : "11111");
        if (capitec()) {
            await(() -> shown(R.id.smsCode_error));
            assertEquals(str(R.string.incorrect_pin_try_again), text(screen, R.id.smsCode_error));
        } else {
            EditText field = view(screen, R.id.smsCodeEditText);
            await(() -> field.getError() != null);
            assertEquals(str(R.string.could_not_activate), field.getError().toString());
        }
        assertNull(started(homeClass()));
    }

    @Test
    public void changeNumberAndCancel() {
        sendNumber(screen, "829000306");
        // byText finds the control by its visible text, whichever view id each layout uses for it.
        tap(byText(screen, R.string.register_change_number));
        assertTrue(shown(R.id.sendMsisdnLayout));
        assertFalse(shown(R.id.enterCodeLayout));
        // Going back to the number resets the link from its countdown text to the plain resend
        // label.
        assertEquals(str(R.string.resend), text(screen, R.id.textview_resend));
        // cancel on the code step goes back to the number, on the number step it leaves
        tap(view(screen, R.id.requestSmsButton));
        // Sending the same number again goes straight back to the code step.
        await(() -> shown(R.id.enterCodeLayout));
        tap(byText(screen, R.string.register_cancel));
        assertTrue(shown(R.id.sendMsisdnLayout));
        tap(byText(screen, R.string.register_cancel));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clearNumberEmptiesTheField() {
        EditText msisdn = view(screen, R.id.msisdn);
        // Focus and text are needed for the clear button to be shown, and tap asserts that it is.
        msisdn.requestFocus();
        msisdn.setText("0821234567");
        tap(view(screen, R.id.clear_number_button));
        assertEquals("", msisdn.getText().toString());
        // Emptying the field raises the required-number error, and the clear button hides again.
        assertEquals(str(R.string.your_phone_number_require), text(screen, R.id.phoneNo_error));
        assertFalse(shown(R.id.clear_number_button));
    }

    @Test
    public void termsAreShownFromTheForm() {
        tap(byText(screen, R.string.register_show_terms));
        await(() -> HostLauncher.top() instanceof TermsActivity);
        TermsActivity terms = (TermsActivity) HostLauncher.top();
        WebView web = view(terms, R.id.termsWebView);
        // The shadow records the URL the activity loaded into the WebView.
        assertEquals(str(R.string.terms_url), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        if (capitec()) assertEquals(str(R.string.terms_and_condition), text(terms, R.id.titleToolbar));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A mailto link is taken over by the client (true) and turned into an ACTION_SENDTO intent
        // instead of a page load.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        Intent mail = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // An http link is also taken over but loaded into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8090/privacy"));
        assertEquals("http://127.0.0.1:8090/privacy", shadowOf(web).getLastLoadedUrl());
        // A RoboMenuItem with android.R.id.home stands for the toolbar's up button.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(terms.onOptionsItemSelected(up));
        assertTrue(terms.isFinishing());
        // Once the terms screen finishes, the host brings the registration screen back on top.
        await(() -> HostLauncher.top() == screen);
    }

    @Test
    public void numberRules() {
        // terms not accepted: nothing is sent
        EditText msisdn = view(screen, R.id.msisdn);
        msisdn.requestFocus();
        msisdn.setText("829000307");
        tap(view(screen, R.id.requestSmsButton));
        // The condition never holds, so this just runs the looper for 500 ms before checking that
        // no code was issued.
        HostLauncher.runUntil(() -> false, 500);
        assertNull(TestBackend.lastSmsCode("27829000307"));
        // too short
        typeNumberAndSend(screen, "82900");
        HostLauncher.runUntil(() -> false, 500);
        if (capitec()) {
            assertEquals(str(R.string.number_must_have_minimum), text(screen, R.id.phoneNo_error));
        } else {
            assertEquals(str(R.string.too_short_number), ((EditText) view(screen, R.id.msisdn)).getError().toString());
        }
        assertTrue(shown(R.id.sendMsisdnLayout));
        // an international prefix and the dial code typed again are dropped
        msisdn.setText("0027829000308");
        tap(view(screen, R.id.requestSmsButton));
        await(() -> shown(R.id.enterCodeLayout));
        assertNotNull(TestBackend.lastSmsCode("27829000308"));
        // a code of the wrong length is not sent
        codeField(screen).setText("123");
        tap(view(screen, R.id.validateSmsCodeButton));
        if (capitec()) {
            assertEquals(str(R.string.one_time_pin_must_have), text(screen, R.id.smsCode_error));
        } else {
            assertNotNull(((EditText) view(screen, R.id.smsCodeEditText)).getError());
        }
    }

    @Test
    public void termsMailLinkWithoutAnEmailAppKeepsTheTerms() {
        tap(byText(screen, R.string.register_show_terms));
        await(() -> HostLauncher.top() instanceof TermsActivity);
        TermsActivity terms = (TermsActivity) HostLauncher.top();
        WebView web = view(terms, R.id.termsWebView);
        // With checkActivities(true), startActivity throws when nothing resolves the intent; the
        // client still returns true and the terms screen stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes mailto: links
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertFalse(terms.isFinishing());
    }
}
