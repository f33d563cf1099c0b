/*
 * Drives the splash screen's start-up decisions in a fresh process per test: the permission prompt
 * and its refusal, first-run registration, account sync on a registered device, the endpoint
 * choice of a development build, the rooted-device warning, forced update, updated terms, device
 * id upgrade, network failure with retry, a backend notice and notification extras. Backend values
 * are changed through backendSetting and put back in finally blocks, so later tests see the
 * earlier values. Network failures come from swapping the JVM-wide default ProxySelector for the
 * length of one launch.
 */
package app.start;

import static app.start.StartFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.RegisterActivity;
import com.dravalor.masterpasslibrary.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.AppHelper;
import app.home.ConfirmDialog;
import app.host.HostLauncher;
import app.storage.CardDatabase;
import app.testsupport.TestBackend;
import app.testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends AppTest {

    @Before
    public void setUp() {
        // Resets the host and its follow filter before each test, so no activity or dialog carries
        // over.
        newProcess();
    }

    private static AlertDialog alert() {
        // The cast holds for the start-up prompts these tests read, which are appcompat
        // AlertDialogs.
        return (AlertDialog) HostLauncher.dialog();
    }

    private static String title(Dialog d) {
        // alertTitle is the appcompat id of an AlertDialog's title view.
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean registering() {
        return HostLauncher.top() instanceof RegisterActivity;
    }

    @Test
    public void freshInstallAsksForPermissionsThenOpensRegistration() {
        SplashActivity splash = launchSplash();
        Dialog prompt = HostLauncher.dialog();
        // With no permissions granted yet, the splash first shows the app's own explanation dialog
        // before any system request.
        assertTrue(prompt instanceof ConfirmDialog);
        assertEquals(str(R.string.permissionRequest),
                ((TextView) prompt.findViewById(R.id.textView)).getText().toString());
        // The host answers the system permission request, and the grant lets the splash go on to
        // registration.
        tap(prompt.findViewById(R.id.proceed));
        await(StartJobsTest::registering);
        assertEquals(PackageManager.PERMISSION_GRANTED,
                splash.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionsCloseTheApp() {
        SplashActivity splash = launchSplash();
        tap(HostLauncher.dialog().findViewById(R.id.no_thanks));
        assertTrue(splash.isFinishing());

        // Second case: with allowPermissions false the host leaves the request unanswered, so the
        // test sends back the result itself.
        newProcess();
        HostLauncher.allowPermissions = false;
        splash = launchSplash();
        tap(HostLauncher.dialog().findViewById(R.id.proceed));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // onRequestPermissionsResult must be called with this request code, 2, and the same
        // permission array.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        int[] denied = new int[request.requestedPermissions.length];
        // Every requested permission is denied, one entry per permission.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(2, request.requestedPermissions, denied);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registeredDeviceSyncsItsAccountAndOpensHome() {
        permissionsAllowed();
        register("821000201");
        // The synced card count is kept and the table wiped, so after the restart the count can
        // only come from a new sync.
        int cards = CardDatabase.getCards().size();
        assertTrue(cards > 0);
        CardDatabase.clearTable("cards");
        newProcess();
        launchSplash();
        Intent home = awaitStarted(homeClass());
        // The flags must be exactly NEW_TASK | CLEAR_TASK, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertEquals(R.string.home, home.getIntExtra("from", 0));
        assertEquals(cards, CardDatabase.getCards().size());
    }

    @Test
    public void developmentBuildAsksForTheEndpoint() {
        permissionsAllowed();
        SplashActivity splash = launchDevelopmentBuild();
        AlertDialog dialog = alert();
        assertEquals("Select Endpoint", title(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        // The custom area holds one EditText at child 0, already filled with the default endpoint.
        EditText url = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("https://staging.example/nix", url.getText().toString());
        // Points the build at the test backend, so the flow can go on to registration.
        url.setText(TestBackend.BASE_URL);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(TestBackend.BASE_URL, AppHelper.getSecureValue(splash, "dev_url"));
        await(StartJobsTest::registering);
    }

    /** The splash screen of a development build: the settings say default_system 2. */
    private static SplashActivity launchDevelopmentBuild() {
        // Only RegisterActivity is followed, because this splash is built with Robolectric
        // directly rather than through the host.
        HostLauncher.follow = c -> c == RegisterActivity.class;
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class);
        c.create();
        Resources base = c.get().getResources();
        // After create, the activity's mResources field is replaced with Resources that answer "2"
        // for default_system, so the lifecycle steps that follow read the override.
        ReflectionHelpers.setField(c.get(), "mResources",
                new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.default_system ? "2" : super.getString(id);
                    }
                });
        c.start().postCreate(null).resume().visible();
        return c.get();
    }

    @Test
    public void rootedDeviceWarnsBeforeConnecting() {
        permissionsAllowed();
        // test-keys in the build tags makes the device look rooted to the splash.
        ShadowBuild.setTags("test-keys");
        launchSplash();
        AlertDialog warning = alert();
        assertEquals("Security Warning", title(warning));
        assertFalse(shadowOf(warning).isCancelable());
        // Runs the looper for 1.5 s while the warning is open; nothing may start until it is
        // accepted.
        HostLauncher.runUntil(() -> false, 1500);
        assertNull(started(RegisterActivity.class));
        tap(warning.getButton(AlertDialog.BUTTON_POSITIVE));
        await(StartJobsTest::registering);
    }

    @Test
    public void outOfDateAppOffersTheStore() {
        permissionsAllowed();
        // A minimum version this high is above any installed version code, so the update prompt
        // must show.
        String old = backendSetting("min_version_code", "999999999");
        try {
            SplashActivity splash = launchSplash();
            await(() -> HostLauncher.dialog() instanceof AlertDialog);
            assertTrue(message(alert()).contains("Please update your application"));
            tap(alert().getButton(AlertDialog.BUTTON_POSITIVE));
            HostLauncher.runUntil(() -> true, 0);
            // The newest recorded start is the store intent sent by the positive button.
            Intent store = HostLauncher.started.get(HostLauncher.started.size() - 1);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + str(R.string.package_name)),
                    store.getData());
            assertTrue(splash.isFinishing());
        } finally {
            backendSetting("min_version_code", old);
        }
    }

    @Test
    public void newTermsAreAcceptedBeforeHome() {
        permissionsAllowed();
        register("829000202");
        newProcess();
        // The device registered under the old terms; the backend now publishes a newer version.
        String old = newTermsVersion();
        try {
            launchSplash();
            await(() -> HostLauncher.dialog() instanceof AlertDialog);
            assertEquals("T&C's Updated", title(alert()));
            tap(alert().getButton(AlertDialog.BUTTON_POSITIVE));
            Intent home = awaitStarted(homeClass());
            assertEquals(R.string.home, home.getIntExtra("from", 0));
            // accepted: the next start goes straight home
            newProcess();
            launchSplash();
            awaitStarted(homeClass());
        } finally {
            backendSetting("terms_version", old);
        }
    }

    @Test
    public void oldDeviceIdIsUpgraded() {
        permissionsAllowed();
        // A legacy device id saved before registering puts the splash on the upgrade path at the
        // next start.
        AppHelper.saveEncryptedString(RuntimeEnvironment.getApplication(), "deviceGuid", "legacy-guid-829000203");
        register("829000203");
        newProcess();
        launchSplash();
        awaitStarted(homeClass());
        // After the upgrade the legacy key reads as empty.
        assertEquals("", AppHelper.getSecureValue(RuntimeEnvironment.getApplication(), "deviceGuid"));
        // the registration moved to the new device id: the next start is a plain one
        newProcess();
        launchSplash();
        awaitStarted(homeClass());
    }

    @Test
    public void networkFailureOffersRetry() {
        permissionsAllowed();
        launchSplashUntilAlert(uri -> true); // no network: every connection fails
        assertEquals(str(R.string.could_not_send), message(alert()));
        tap(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        await(StartJobsTest::registering);
    }

    /** Launches the splash with each connection to an address that fails(uri) refused, until an alert shows. */
    private void launchSplashUntilAlert(java.util.function.Predicate<URI> fails) {
        // The JVM-wide default is kept and put back in finally, so later launches connect
        // normally.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // A URI is either sent to the refusing proxy or connected directly.
                return Collections.singletonList(fails.test(uri)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            launchSplash();
            await(() -> HostLauncher.dialog() instanceof AlertDialog);
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void closingAnswersAndBannerNotice() {
        permissionsAllowed();
        register("829000204");
        // a notice from the backend opens home with it
        newProcess();
        // The notice reaches home as the "message" extra.
        String old = backendSetting("notice", "Maintenance tonight");
        try {
            launchSplash();
            assertEquals("Maintenance tonight", awaitStarted(homeClass()).getStringExtra("message"));
        } finally {
            backendSetting("notice", old);
        }
        // new terms closed, out-of-date closed: the app closes
        String terms = newTermsVersion();
        try {
            // The negative button on the new-terms dialog closes the app without starting home;
            // assertClosedBy starts its own process.
            assertClosedBy(AlertDialog.BUTTON_NEGATIVE);
        } finally {
            backendSetting("terms_version", terms);
        }
        String min = backendSetting("min_version_code", "999999999");
        try {
            assertClosedBy(AlertDialog.BUTTON_NEGATIVE);
        } finally {
            backendSetting("min_version_code", min);
        }
    }

    /** The backend publishes new terms; returns the version before. */
    private static String newTermsVersion() {
        // Setting "1" returns the current value, which is then raised by one, e.g. old "3": "1"
        // for a moment, then "4".
        String old = backendSetting("terms_version", "1");
        backendSetting("terms_version", String.valueOf(Integer.parseInt(old) + 1));
        return old;
    }

    private static void assertClosedBy(int button) {
        // A fresh process with a launched splash, so each call judges one dialog on its own.
        newProcess();
        Activity splash = launchSplash();
        await(() -> HostLauncher.dialog() instanceof AlertDialog);
        tap(alert().getButton(button));
        assertTrue(splash.isFinishing());
        assertNull(started(homeClass()));
    }

    @Test
    public void notificationExtrasAreKeptForHome() {
        AppHelper.saveEncryptedString(RuntimeEnvironment.getApplication(), "notificationMessage", "an earlier message");
        AppHelper.saveBoolean(RuntimeEnvironment.getApplication(), "authed", true);
        // Stands for a tapped notification whose payload extras reach the splash.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("payloadAction", "OPEN_RECEIPT").putExtra("payloadData", "42");
        SplashActivity splash = (SplashActivity) HostLauncher.launch(SplashActivity.class, tapped);
        // The payload is copied into secure storage for home, the earlier message is cleared and
        // authed is reset.
        assertEquals("OPEN_RECEIPT", AppHelper.getSecureValue(splash, "payloadAction"));
        assertEquals("42", AppHelper.getSecureValue(splash, "payloadData"));
        assertEquals("", AppHelper.getSecureValue(splash, "notificationMessage"));
        assertFalse(AppHelper.getBoolean2(splash, "authed"));
    }

    @Test
    public void failedDeviceIdUpgradeOffersRetry() {
        permissionsAllowed();
        // nanoTime makes the legacy guid different on each run.
        AppHelper.saveEncryptedString(RuntimeEnvironment.getApplication(), "deviceGuid", "legacy-guid-" + System.nanoTime());
        register("829000205");
        newProcess();
        // Only the upgrade call fails; the other requests reach the backend.
        launchSplashUntilAlert(uri -> uri.getPath().endsWith("/deviceId/upgrade")); // the network fails during the upgrade call
        assertEquals(str(R.string.could_not_send), message(alert()));
        // The retry runs after launchSplashUntilAlert has restored the default ProxySelector, so
        // the upgrade now goes through and home starts.
        tap(alert().getButton(AlertDialog.BUTTON_POSITIVE));
        awaitStarted(homeClass());
    }
}
