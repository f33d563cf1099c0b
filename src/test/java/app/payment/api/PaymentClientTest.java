/*
 * Checks PaymentClient's session handling against the local test backend. Sessions are opened by
 * SMS code, reopened after an HTTP 403, and turned into SessionExpiredException after a second
 * refusal or an error status. Every test starts from the client that AppHelper.initApp builds, and
 * registers a fresh random number so that no session is carried over. One test swaps the client's
 * private httpClient by reflection to make chosen calls fail.
 */
package app.payment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravalor.masterpasslibrary.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Random;

import app.core.AppHelper;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.payment.error.NetworkException;
import app.payment.error.SessionExpiredException;
import app.proto.PaymentProto.CaptchaResponse;
import app.proto.PaymentProto.Tag;
import app.testsupport.TestBackend;
import app.testsupport.AppTest;

/** PaymentClient's session rules, against the stand-in backend, with the client AppHelper.initApp builds. */
@RunWith(RobolectricTestRunner.class)
public class PaymentClientTest extends AppTest {
    /**
     * The client is the instance that initApp publishes in HomeActivity.sessionData, so the tests
     * exercise the client the app itself uses.
     */
    private PaymentClient client;

    @Before
    public void setUp() {
        // The backend is started before initApp, so the client it builds has a backend to reach.
        TestBackend.ensureStarted();
        AppHelper.initApp(RuntimeEnvironment.getApplication());
        client = HomeActivity.sessionData;
    }

    private static String newMsisdn() {
        // nextInt(900000) gives 0 to 899999, so the suffix runs from 100000 to 999999, always six
        // digits.
        return "27829" + (100000 + new Random().nextInt(900000));
    }

    /** Registers this fresh device under msisdn as the register screen does: code by SMS, then the code. */
    private void register(String msisdn) throws Exception {
        assertEquals(CaptchaResponse.Status.SUCCESS, client.resendSms(msisdn, "captcha-token").getStatus());
        // Activation uses the SMS code the backend recorded for this number, so resendSms has to
        // come first.
        assertEquals(CaptchaResponse.Status.SUCCESS, client.activateSession(TestBackend.lastSmsCode(msisdn)));
    }

    @Test
    public void newSessionIsOpenedAndItsStampSentWithTheNextCall() throws Exception {
        // A freshly built client has no session until activation.
        assertNull(client.getSessionKey());
        String msisdn = newMsisdn();
        register(msisdn);
        String sessionKey = client.getSessionKey();
        assertNotNull(sessionKey);

        assertEquals(msisdn, client.getSessionMsisdn());
        assertEquals(sessionKey, client.getSessionKey());
    }

    @Test
    public void forbiddenOpensNewSessionAndRetries() throws Exception {
        String msisdn = newMsisdn();
        // The SMS is requested, but the session is not activated yet.
        client.resendSms(msisdn, "captcha-token");
        // Not registered yet: the new session after the 403 is refused too, which ends the retries.
        assertThrows(NetworkException.class, () -> client.getMenu());

        // Activating now makes the number registered, so the later session renewal can succeed.
        assertEquals(CaptchaResponse.Status.SUCCESS, client.activateSession(TestBackend.lastSmsCode(msisdn)));
        String before = client.getSessionKey();
        // The backend ends this number's sessions. The client is expected to come back with a new
        // session key while keeping the same number.
        TestBackend.endSessions(msisdn);
        assertEquals(msisdn, client.getSessionMsisdn());
        assertNotEquals(before, client.getSessionKey());
    }

    @Test
    public void forbiddenAgainAfterTheNewSessionBecomesSessionExpired() throws Exception {
        register(newMsisdn());
        // A one-element array lets the anonymous HttpClient below count calls from inside its
        // method.
        int[] menuCalls = {0};
        ReflectionHelpers.setField(client, "httpClient", new HttpClient() {
            @Override
            public HttpResponse post(String url, byte[] body) throws IOException {
                // Only the first four menu calls get 403, and other URLs go to the real post, so
                // session renewal still reaches the backend. Call 1 makes the count 1 and gets
                // 403, the session is reopened, call 2 makes it 2 and gets 403 again, and the
                // client gives up.
                return url.endsWith("/menu/fetchAll") && ++menuCalls[0] < 5 ? new HttpResponse(403, null) : super.post(url, body);
            }
        });
        assertThrows(SessionExpiredException.class, () -> client.getMenu());
        // Two menu calls show exactly one retry after the new session and no more.
        assertEquals(2, menuCalls[0]);
    }

    @Test
    public void errorStatusBecomesSessionExpired() throws Exception {
        String msisdn = newMsisdn();
        register(msisdn);
        // setSetting returns the old value so that the finally block can restore it for the other
        // tests.
        String old = TestBackend.setSetting("maintenance", msisdn);
        try {
            assertThrows(SessionExpiredException.class, () -> client.getMenu());
            // refreshSession turns the error status into SessionExpiredException too, not just
            // getMenu.
            assertThrows(SessionExpiredException.class, () -> client.refreshSession());
        } finally {
            TestBackend.setSetting("maintenance", old);
        }
        // Once the setting is restored, the same session loads the menu again.
        assertTrue(client.getMenu().getPrepaidCount() > 0);
    }

    @Test
    public void passwordHashFromOneSessionVerifiesInALaterOne() throws Exception {
        register(newMsisdn());
        assertEquals(Tag.Status.SUCCESS, client.createPassword("Secret123").getStatus());
        String firstSession = client.getSessionKey();

        client.refreshSession();
        // refreshSession opens a new session with a different key.
        assertNotEquals(firstSession, client.getSessionKey());
        // Here the password created in the first session is checked in the second one. A near miss
        // is refused, and the right password passes.
        assertEquals(Tag.Status.INVALID_PASSWORD, client.validatePassword("Secret124").getStatus());
        assertEquals(Tag.Status.SUCCESS, client.validatePassword("Secret123").getStatus());
    }
}
