package app.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of starting the app, as Android does it at process start: the content providers that the
 * libraries' manifests declare (Firebase's and Picasso's initialisation), which Robolectric does not start.
 */
public final class Host {

    /**
     * The app's classes whose static fields hold the state of one process: screens and fragments on show,
     * the session, the payment client, flags. Robolectric keeps statics from test to test; a new process
     * starts them as their initialisers leave them.
     */
    private static final String[] PROCESS_STATE = {"app.core.AppHelper", "app.core.LocationHelper",
            "app.storage.SessionCache", "app.storage.CardDatabase", "app.storage.DatabaseHelper",
            "app.home.ReceiptListFragment", "app.home.CardListFragment", "app.home.MenuListFragment",
            "app.home.BillingFragment", "app.home.ShippingListFragment", "app.home.ContactFormFragment",
            "com.dravalor.masterpasslibrary.HomeActivity", "com.dravalor.masterpasslibrary.CapitecHomeActivity",
            "com.dravalor.masterpasslibrary.SplashActivity", "com.dravalor.masterpasslibrary.RegisterActivity",
            "com.dravalor.masterpasslibrary.App2AppActivity", "com.dravalor.masterpasslibrary.QueryActivity",
            "com.dravalor.masterpasslibrary.ProductDialogActivity", "com.dravalor.masterpasslibrary.SelectCardActivity",
            "com.dravalor.masterpasslibrary.ProfileTabsActivity", "com.dravalor.masterpasslibrary.SecureCodeActivity",
            "com.dravalor.masterpasslibrary.ValidationActivity"};
    /** Each such field's value in a new process (statics are per sandbox, as this class is). */
    private static Map<Field, Object> initial;

    private Host() {
    }

    /** Runs what Android runs at process start; call once per test before the app's first screen. */
    public static Application start() {
        // The statics are reset before Firebase and Picasso start, so their start sees the state
        // of a new process.
        freshStatics();
        Application app = RuntimeEnvironment.getApplication();
        // Drops the Firebase apps an earlier test initialised, so the default app is made afresh
        // for this test's Application.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // Picasso declares this provider in its manifest. Robolectric starts no library providers,
        // so it is set up here.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return app;
    }

    /** Grants every permission the manifest asks for, as a user who answers "allow" would. */
    public static void grantRequestedPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for none.
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the background tasks the app started have ended (the app runs them all on AsyncTask's pool):
     * a test's process ends with its work done, so none of it runs on into the next test's process.
     */
    public static void awaitBackgroundWork() {
        // Counts only the threads running tasks on AsyncTask's pool. Tasks queued but not yet
        // running are not counted, and the count is approximate.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait is capped at 30 seconds. A task that never ends lets the test end after 30 s
        // rather than hang, and nothing reports it.
        long end = System.currentTimeMillis() + 30000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Records the process-state fields as a new process has them; AppTest calls it before this JVM's first test
     * runs, so no test has changed them yet.
     */
    static void recordProcessStatics() {
        // Only the first call records. Later calls keep those first values, so a reset always goes
        // back to a new process's state.
        if (initial != null) {
            return;
        }
        try {
            initial = new LinkedHashMap<>();
            for (String name : PROCESS_STATE) {
                // Class.forName runs the class's static initialisers, so the values read are the
                // ones a new process starts with.
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    // Static finals are skipped because they keep their value from test to test
                    // and Field.set would refuse them. Synthetic fields are skipped too.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        initial.put(f, f.get(null));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts every recorded static back to its recorded value, recording first if no test has done
     * so yet.
     */
    private static void freshStatics() {
        recordProcessStatics();
        try {
            for (Map.Entry<Field, Object> e : initial.entrySet()) {
                // The recorded value is the very collection object the field held, and earlier
                // tests may have filled it. Clearing empties it again before it is put back.
                if (e.getValue() instanceof Collection) {
                    ((Collection<?>) e.getValue()).clear();
                }
                e.getKey().set(null, e.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
