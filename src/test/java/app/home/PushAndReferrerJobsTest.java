/*
 * Exercises push-payload and install-referrer handling on the real app classes under Robolectric,
 * through the host helpers inherited from AppTest. The push tests feed a RemoteMessage bundle into
 * MyFirebaseMessagingService through receive, then check the encrypted values it stores and the
 * notification it posts. The home tests preload those same stored values with homeWith and check
 * that each home class acts on them once. The referrer tests register a fake install-referrer
 * service with playStoreWithReferrer before a home is launched, so a bind to that intent reaches a
 * stub that answers with the given referrer. The token test reads what the backend recorded over
 * HTTP through pushToken.
 */
package app.home;

import static app.home.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.ClearNotifyActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.QueryActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.utils.MyFirebaseMessagingService;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.messaging.RemoteMessage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppHelper;
import app.core.CardUtils;
import app.host.HostLauncher;
import app.testsupport.TestBackend;
import app.testsupport.AppTest;

/** Jobs H19, H20, H34: a push message received and acted on at home; a referral from the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class PushAndReferrerJobsTest extends AppTest {

    /**
     * Both home activity classes; the loop-based tests repeat every check on each, so a payload or
     * referral handled by only one of them fails.
     */
    private static final Class<?>[] HOMES = {HomeActivity.class, CapitecHomeActivity.class};

    /**
     * Builds the bundle a RemoteMessage is made from, with the notification title and body plus
     * the three payload keys, and hands it directly to a newly set-up messaging service instead of
     * going through real delivery.
     */
    private static void receive(String action, String data, String message) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Wallet");
        b.putString("gcm.n.body", "body text");
        b.putString("payloadAction", action);
        b.putString("payloadData", data);
        b.putString("notificationMessage", message);
        // setupService runs the service's onCreate before onMessageReceived is called, so the
        // service is in the state the platform would give it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushIsStoredAndNotified() throws Exception {
        register("27829");
        receive("QR", "COFFEE0001", "Pay Corner Coffee?");
        assertEquals("QR", AppHelper.getSecureValue(app(), "payloadAction"));
        assertEquals("COFFEE0001", AppHelper.getSecureValue(app(), "payloadData"));
        assertEquals("Pay Corner Coffee?", AppHelper.getSecureValue(app(), "notificationMessage"));
        // The first posted notification is taken as the one for this push; it must sit on the
        // purchase channel, and that channel must have high importance and the primary dark light
        // colour.
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("MP_CH_PUR_ID", n.getChannelId());
        NotificationChannel channel = notifications().getNotificationChannel("MP_CH_PUR_ID");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(app().getColor(R.color.primaryDark), channel.getLightColor());
        assertEquals("Pay Corner Coffee?", shadowOf(n).getContentText().toString());
        // The id stored under idNotification must be the id the notification was actually posted
        // with, so the stored value and the shown notification stay linked.
        assertSame(n, shadowOf(notifications()).getNotification(
                Integer.parseInt(AppHelper.getSecureValue(app(), "idNotification"))));

        // swiping it away drops the payload
        Activity clear = Robolectric.buildActivity(ClearNotifyActivity.class).setup().get();
        // ClearNotifyActivity finishes itself during setup and empties the stored action and data,
        // which getSecureValue then reads back as empty strings.
        assertTrue(clear.isFinishing());
        assertEquals("", AppHelper.getSecureValue(app(), "payloadAction"));
        assertEquals("", AppHelper.getSecureValue(app(), "payloadData"));
    }

    @Test
    public void receiptPushIsSkippedOnceWhenTheAppAskedForIt() throws Exception {
        register("27829");
        // With skipReceiptNotify set to yes, the first RECEIPT push posts nothing and clears the
        // flag; the second identical push then posts on the receipt channel, so the skip covers
        // one push only.
        AppHelper.saveEncryptedString(app(), "skipReceiptNotify", "yes");
        receive("RECEIPT", "9001", "Your receipt");
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("", AppHelper.getSecureValue(app(), "skipReceiptNotify"));
        receive("RECEIPT", "9001", "Your receipt");
        assertEquals("MP_CH_REC_ID", shadowOf(notifications()).getAllNotifications().get(0).getChannelId());
    }

    /** Opens the home screen of the given class with a payload stored as the push service stores it. */
    private Activity homeWith(Class<?> home, String action, String data, String message) throws Exception {
        register("27829");
        // isNewUser is set to false before launch so the home starts as for a returning user.
        prefs().edit().putBoolean("isNewUser", false).commit();
        AppHelper.saveEncryptedString(app(), "payloadAction", action);
        AppHelper.saveEncryptedString(app(), "payloadData", data);
        AppHelper.saveEncryptedString(app(), "notificationMessage", message);
        // A notification id is stored with the payload, as the service would leave it after
        // posting.
        AppHelper.saveEncryptedString(app(), "idNotification", "77");
        follow(home);
        @SuppressWarnings("unchecked")
        Activity a = launch((Class<Activity>) home);
        // By the time launch returns, the payload action must already be emptied, so a stored
        // payload is handled at most once.
        assertEquals("", AppHelper.getSecureValue(app(), "payloadAction")); // acted on once
        return a;
    }

    /**
     * Returns the newest dialog and asserts that it is a showing AlertDialog; an older dialog
     * would fail here unless a newer one has replaced it.
     */
    private static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    @Test
    public void bothHomesActOnEachPayload() throws Exception {
        // For each home there are four payload kinds in turn. MESSAGE shows its data as dialog
        // text. QR, after a positive click, opens QueryActivity with the code and method PUSH. URL
        // starts ACTION_VIEW on its decoded data. RECEIPT opens ReceiptActivity directly, with the
        // data parsed as the long 9001.
        for (Class<?> home : HOMES) {
            homeWith(home, "MESSAGE", "Your card was added", "");
            assertTrue(HostLauncher.visibleText(shownDialog().getWindow().getDecorView()).contains("Your card was added"));

            homeWith(home, "QR", "COFFEE0001", "Pay Corner Coffee?");
            click(shownDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            Intent query = awaitStarted(QueryActivity.class);
            assertEquals("COFFEE0001", query.getStringExtra("code"));
            assertEquals("PUSH", query.getStringExtra("method"));

            // Worked example: percent-decoding turns each %3A into a colon and each %2F into a
            // slash, so the view intent carries the plain address checked below.
            homeWith(home, "URL", "http%3A%2F%2F127.0.0.1%3A8090%2Fvouchers", "See vouchers");
            click(shownDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("http://127.0.0.1:8090/vouchers", lastStarted(Intent.ACTION_VIEW).getDataString());

            homeWith(home, "RECEIPT", "9001", "Your receipt");
            assertEquals(9001L, awaitStarted(ReceiptActivity.class).getLongExtra("receiptId", 0));
        }
    }

    @Test
    public void referralLinkOpensTheLookup() throws Exception {
        for (Class<?> home : HOMES) {
            // Removing installReferrerRead makes each pass look like a fresh install; without it,
            // the second home would treat the referrer as already read.
            prefs().edit().remove("installReferrerRead").commit(); // each home on an install of its own
            register("27829");
            prefs().edit().putBoolean("isNewUser", false).commit();
            // The whole referrer arrives percent-encoded; decoded once, it gives code=COFFEE0001
            // and a plain returnUrl, which must come out unchanged as callbackUrl.
            playStoreWithReferrer("code%3DCOFFEE0001%26returnUrl%3Dhttp%3A%2F%2F127.0.0.1%3A8090%2Fdone");
            follow(home);
            @SuppressWarnings("unchecked")
            Activity a = launch((Class<Activity>) home);
            Intent query = awaitStarted(QueryActivity.class);
            assertEquals("COFFEE0001", query.getStringExtra("code"));
            assertEquals("InstallReferrer", query.getStringExtra("method"));
            assertEquals("http://127.0.0.1:8090/done", query.getStringExtra("callbackUrl"));
            // The stored referral code is emptied once the lookup has started.
            assertEquals("", AppHelper.getSecureValue(app(), "installReferrerCode")); // used once
        }
    }

    @Test
    public void messagingTokenReachesTheBackendWhenThereIsOne() throws Exception {
        String msisdn = register("27829"); // the sync asked for a token: no Play services here, so none was sent
        step();
        assertEquals("", pushToken(msisdn));
        // getDeclaredMethod with setAccessible reaches the non-public static handler; the null
        // receiver in invoke works because the method is static, and Tasks.forResult supplies a
        // task that has already succeeded.
        Method fetched = CardUtils.class.getDeclaredMethod("onTokenFetched", Context.class, Task.class);
        fetched.setAccessible(true); // the token listener's success branch, as Play services would call it
        fetched.invoke(null, app(), Tasks.forResult("fcm-token-1"));
        // The check is polled rather than made once, so a send that completes after invoke returns
        // still passes.
        until(() -> "fcm-token-1".equals(pushToken(msisdn)));
    }

    private static String pushToken(String msisdn) {
        // The backend's record for the number is read as a UTF-8 string, and an empty body means
        // no token was recorded; an IOException is rethrown unchecked so that polling lambdas need
        // no throws clause.
        try (InputStream in = new URL(TestBackend.BASE_URL + "/stub/pushToken?msisdn=" + msisdn).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's Play Store: its install-referrer service answers with the referrer the app was installed from. */
    private static void playStoreWithReferrer(String referrer) {
        // The store's package is installed in the shadow package manager alongside a resolvable
        // referrer service, so the environment shows an installed store that offers that service.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app().getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // Both the resolve entry and the bind mapping are keyed on this one intent, with this
        // action and this explicit component; a bind with another action or component finds no
        // service.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = service.getPackageName();
        info.serviceInfo.name = service.getClassName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        // On every call the stub's c returns a new bundle with the referrer under
                        // install_referrer, whatever the request holds.
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        return answer;
                    }
                });
    }

    /** A new install of the app from a referral link, opened at the given home screen. */
    @SuppressWarnings("unchecked")
    private static void installFromReferralAndOpen(Class<?> home, String referrer) throws Exception {
        // Same steps as the loop body of referralLinkOpensTheLookup, without its checks; clearing
        // installReferrerRead first is what makes this launch read the referrer.
        prefs().edit().remove("installReferrerRead").commit();
        register("27829");
        prefs().edit().putBoolean("isNewUser", false).commit();
        playStoreWithReferrer(referrer);
        follow(home);
        launch((Class<Activity>) home);
    }

    @Test
    public void referralReturnUrlKeepsItsOwnQuery() throws Exception {
        for (Class<?> home : HOMES) {
            // Worked example: returnUrl decodes to the done address ending in ?shop=7&till=2, and
            // that ? and & must stay part of callbackUrl instead of being split off as further
            // referrer parameters.
            installFromReferralAndOpen(home,
                    "code=COFFEE0001&returnUrl=http%3A%2F%2F127.0.0.1%3A8090%2Fdone%3Fshop%3D7%26till%3D2");
            assertEquals("http://127.0.0.1:8090/done?shop=7&till=2",
                    awaitStarted(QueryActivity.class).getStringExtra("callbackUrl"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void referralIsOpenedOnlyOnTheFirstStart() throws Exception {
        for (Class<?> home : HOMES) {
            installFromReferralAndOpen(home, "code=COFFEE0001");
            awaitStarted(QueryActivity.class);
            // startProcess clears HostLauncher.started, so the check below sees only what this
            // second start launched.
            HostLauncher.startProcess(); // a later start of the app
            follow(home);
            launch((Class<Activity>) home);
            // The condition never holds, so this simply runs the host for a full second, giving
            // any late lookup time to start before the null check.
            HostLauncher.runUntil(() -> false, 1000);
            assertNull(lastStarted(QueryActivity.class));
        }
    }
}
