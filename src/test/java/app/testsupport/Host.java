package app.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app, as Android does it at process start: the content providers that the
 * libraries' manifests declare (Firebase's and Picasso's initialisation), which Robolectric does not start.
 */
public final class Host {

    private Host() {
    }

    /** Runs what Android runs at process start; call once per test before the app's first screen. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return app;
    }

    /** Grants every permission the manifest asks for, as a user who answers "allow" would. */
    public static void grantRequestedPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
