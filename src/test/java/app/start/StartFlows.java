package app.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.RegisterActivity;
import com.dravalor.masterpasslibrary.SplashActivity;
import com.dravalor.masterpasslibrary.TermsActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import app.host.HostLauncher;
import app.testsupport.TestBackend;

/** The user's steps on the start screens, shared by the start area's tests. */
final class StartFlows {

    private StartFlows() {
    }

    /** A new process; the host brings up the start screens and only records the others. */
    static Application newProcess() {
        Application app = HostLauncher.startProcess();
        // This must come after startProcess. Tests that need a different follow rule set it after
        // calling newProcess.
        HostLauncher.follow = c -> c == SplashActivity.class || c == RegisterActivity.class || c == TermsActivity.class;
        return app;
    }

    static boolean capitec() {
        // This matches ScreenHost.capitec(): a case-insensitive check on wallet_id.
        return "CAPITEC".equalsIgnoreCase(str(R.string.wallet_id));
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Class<?> homeClass() {
        return capitec() ? CapitecHomeActivity.class : HomeActivity.class;
    }

    /** The permissions were allowed on an earlier start. */
    static void permissionsAllowed() {
        // These are granted up front, so the splash asks for nothing and goes straight to its
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    static SplashActivity launchSplash() {
        return (SplashActivity) HostLauncher.launch(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    static RegisterActivity openRegistration() {
        return (RegisterActivity) HostLauncher.launch(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
    }

    /** Waits for the app to start an activity of cls; returns its intent. */
    static Intent awaitStarted(Class<?> cls) {
        // A timeout fails with the name of the activity that never started.
        assertTrue("no start of " + cls.getSimpleName(), HostLauncher.runUntil(() -> started(cls) != null, 20000));
        return started(cls);
    }

    static Intent started(Class<?> cls) {
        // The search runs newest first, so it returns the latest start of cls.
        for (int i = HostLauncher.started.size() - 1; i >= 0; i--) {
            Intent intent = HostLauncher.started.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    static void await(java.util.function.BooleanSupplier cond) {
        assertTrue(HostLauncher.runUntil(cond, 20000));
    }

    /** Taps a view the user can see and use. */
    static void tap(View v) {
        // performClick also works on hidden or disabled views, so these checks keep taps to what a
        // user could reach.
        assertTrue("not shown: " + v, v.isShown());
        assertTrue("not enabled: " + v, v.isEnabled());
        v.performClick();
        HostLauncher.runUntil(() -> true, 0);
    }

    static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The shown view whose text is the string resource textId. */
    static View byText(Activity a, int textId) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case. The first
        // shown match is taken.
        a.getWindow().getDecorView().findViewsWithText(found, str(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown()) return v;
        throw new AssertionError("no view shows " + str(textId));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the number, accepts the terms as this wallet's form asks and taps the send button. */
    static void typeNumberAndSend(RegisterActivity a, String number) {
        EditText msisdn = view(a, R.id.msisdn);
        msisdn.requestFocus();
        msisdn.setText(number);
        // A tap toggles the box. Each wallet uses its own view for the terms.
        tap(view(a, capitec() ? R.id.tbTermsConditions : R.id.chkTermsConditions));
        tap(view(a, R.id.requestSmsButton));
    }

    /** Sends the number and waits for the code step. */
    static void sendNumber(RegisterActivity a, String number) {
        typeNumberAndSend(a, number);
        await(() -> view(a, R.id.enterCodeLayout).isShown());
    }

    static EditText codeField(RegisterActivity a) {
        // Each wallet uses its own view for the code.
        return view(a, capitec() ? R.id.pinsmsCodeEditText : R.id.smsCodeEditText);
    }

    static void enterCode(RegisterActivity a, String code) {
        EditText field = codeField(a);
        field.requestFocus();
        field.setText(code);
        tap(view(a, R.id.validateSmsCodeButton));
    }

    /** Registers this device for msisdn (dial code 27 + local number) through the registration screen. */
    static void register(String local) {
        // local must have no leading 0: "829000202" is looked up as 27829000202, so "0829000202"
        // would miss the code.
        RegisterActivity a = openRegistration();
        sendNumber(a, local);
        enterCode(a, TestBackend.lastSmsCode("27" + local));
        awaitStarted(homeClass());
    }

    /** Sets a stand-in backend setting, as its operator would; returns the old value. */
    static String backendSetting(String key, String value) {
        try {
            // Only the value is URL-encoded, so keys must already be URL-safe.
            HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.ensureStarted() + "/stub/setting?key=" + key
                    + "&value=" + URLEncoder.encode(value, "UTF-8")).openConnection();
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The "\A" delimiter reads the whole body as one token. An empty body gives "".
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            // Checked IO errors become unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
