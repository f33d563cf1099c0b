package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.SplashActivity;
import com.dravalor.masterpasslibrary.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core.AppHelper;
import app.core.CardUtils;
import app.home.ConfirmDialog;
import app.testsupport.AppTest;
import app.testsupport.Host;
import app.testsupport.TestBackend;

/**
 * Starts the app as its host would: the stand-in backend on 127.0.0.1, what Android does at process start
 * (Host.start: content-provider initialisation), the launcher activity, the activities the app starts, and
 * the runtime permissions the app requests, granted when it requests them. Then it lets the app run until
 * the screen settles, prints the showing activity with its visible text and saves target/host-launch.png.
 * Run: mvn -q test -Dtest=HostLauncher
 * The static members are the same host for the start area's tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher extends AppTest {

    /**
     * The activity stack in start order; the last entry that is not finishing is the top.
     */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private static final List<String> log = new ArrayList<>();
    /**
     * The permission request last granted, compared by identity in step so one request is answered
     * only once.
     */
    private static ShadowActivity.PermissionsRequest answered;
    /** Started activities the host brings up; the others are only recorded in {@link #started}. */
    public static Predicate<Class<?>> follow = c -> true;
    /** Every activity intent the app started, in order. */
    public static final List<Intent> started = new ArrayList<>();
    /** Whether the host answers the app's permission requests with "allow". */
    public static boolean allowPermissions = true;
    /** The next number to register: one per test in this JVM, so no two tests share a user. */
    private static long numbers = System.nanoTime() % 1000000;

    @Test
    public void launch() throws Exception {
        startProcess();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        launch(SplashActivity.class, main);
        settle(30000);
        if (dialog() instanceof ConfirmDialog) {
            // The app explains why it asks for its permissions; the user goes on, the host then grants them.
            log.add("user: Proceed on the app's permission prompt");
            dialog().findViewById(R.id.proceed).performClick();
            settle(30000);
        }
        Activity top = top();
        System.out.println("=== host log ===");
        for (String line : log) System.out.println(line);
        System.out.println("=== showing: " + (top == null ? "(no activity)" : top.getClass().getName()));
        if (top != null) {
            for (String text : visibleText(top.getWindow().getDecorView())) System.out.println("  " + text);
            Dialog dialog = dialog();
            if (dialog != null) {
                System.out.println("=== dialog on top:");
                for (String text : visibleText(dialog.getWindow().getDecorView())) System.out.println("  " + text);
            }
            File png = new File("target", "host-launch.png");
            savePng(top, dialog, png);
            System.out.println("=== screen saved to " + png.getAbsolutePath());
        }
    }

    /** A new process of the app: backend up, process-start initialisation, no statics left from a previous run. */
    public static Application startProcess() {
        // Tests change follow, allowPermissions and the lists, so all are reset before the
        // process-start initialisation runs.
        TestBackend.ensureStarted();
        running.clear();
        started.clear();
        log.clear();
        answered = null;
        follow = c -> true;
        allowPermissions = true;
        return Host.start();
    }

    /**
     * A new process whose user registered a new number of the prefix's wallet (the backend fills the wallet by
     * prefix) and synced the account, as registration does; returns the number.
     */
    public static String register(String prefix) throws Exception {
        Application app = startProcess();
        AppHelper.initApp(app);
        // Six digits after the prefix, wrapping after a million. For example, prefix 27821 with
        // numbers at 42 gives 27821000042.
        String msisdn = prefix + String.format("%06d", numbers++ % 1000000);
        HomeActivity.sessionData.sendSms(msisdn, "recaptcha-token");
        // Uses the code the backend sent by SMS, as the user would type it.
        HomeActivity.sessionData.activateSession(TestBackend.lastSmsCode(msisdn));
        CardUtils.syncAccount(app);
        return msisdn;
    }

    /** Brings up an activity as the system does for a started intent. */
    public static Activity launch(Class<? extends Activity> cls, Intent intent) {
        // Lifecycle order as on a device: pause the one below, create and resume the new one, then
        // stop the one below. A finishing one is left unstopped because step stops it as part of
        // destroying it.
        log.add("host: start " + cls.getSimpleName());
        Activity below = top();
        if (below != null) controllerOf(below).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        running.add(c);
        c.setup();
        if (below != null && !below.isFinishing()) controllerOf(below).stop();
        return c.get();
    }

    /** The activity on top that is not finishing, or null. */
    public static Activity top() {
        // A finishing activity stays in running until step destroys it, so it is skipped here.
        for (int i = running.size() - 1; i >= 0; i--) {
            Activity a = running.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    /** The showing dialog, or null. */
    public static Dialog dialog() {
        // The latest dialog may already be dismissed; only a showing one counts.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Runs the main thread and the host until cond holds or timeoutMs passed; returns cond. */
    public static boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        // step always runs at least once, even at timeout 0. Cond is checked before the timeout,
        // so a cond that holds on the last pass still returns true.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The pause lets backend and worker threads make progress between steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs until nothing changed on screen for a while (or timeoutMs passed). */
    public static void settle(long timeoutMs) {
        // Arrays so the lambda can update them. The screen counts as settled when top, dialog and
        // number of starts stay unchanged for 2.5 s; text changes alone do not reset the clock.
        final Object[] last = {null};
        final long[] since = {System.currentTimeMillis()};
        runUntil(() -> {
            Object now = Arrays.asList(top(), dialog(), started.size());
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 2500;
        }, timeoutMs);
    }

    /**
     * One host turn in this order: drain the main looper, answer a new permission request, bring
     * up started activities, destroy finished ones, and drain again for the work those caused.
     */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Activity top = top();
        if (top != null && allowPermissions) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                log.add("host: grant " + Arrays.toString(request.requestedPermissions));
                // Granted at the app before the callback, so checkSelfPermission agrees with the
                // results passed in.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                ActivityController<? extends Activity> c = controllerOf(top);
                // Pause and resume around the callback, as when the system permission dialog
                // covers the activity.
                c.pause();
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                c.resume();
            }
        }
        Intent next;
        // Drains every queued start. Each intent is recorded even when it is not brought up.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(next);
            Class<? extends Activity> cls = activityClass(next);
            if (cls == null || !follow.test(cls)) {
                // Permission-request intents are expected on every request, so they are not
                // logged.
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) log.add("host: not started " + next);
                continue;
            }
            // CLEAR_TASK finishes every running activity; the loop below destroys them in this
            // same step.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : running) c.get().finish();
            }
            launch(cls, next);
        }
        // Iterates a copy because entries are removed inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                // Only when the finished one was on top does the one below come back. It was
                // stopped in launch, so it is restarted and then resumed.
                boolean wasTop = c == running.get(running.size() - 1);
                c.pause().stop().destroy();
                running.remove(c);
                Activity below = top();
                if (wasTop && below != null) controllerOf(below).restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        // An implicit intent, such as an ACTION_VIEW link, has no component and is never followed.
        if (intent.getComponent() == null) return null;
        try {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : running) if (c.get() == a) return c;
        throw new IllegalStateException("not running: " + a);
    }

    /** Texts of the shown TextViews (buttons and fields included) under root, in layout order. */
    public static List<String> visibleText(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Visibility is checked first, so an invisible or gone parent hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static void savePng(Activity activity, Dialog dialog, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Drawn at the display size: the activity first, then any showing dialog on top.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(root, canvas, w, h, false);
        if (dialog != null) draw(dialog.getWindow().getDecorView(), canvas, w, h, true);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void draw(View root, Canvas canvas, int w, int h, boolean centred) {
        // The activity is measured exactly to the screen. The dialog is measured AT_MOST, so it
        // wraps its content and is centred over a dim of alpha 96 of 255, about 38%.
        int mode = centred ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // restoreToCount undoes the translate, so the next draw starts at the origin.
        int save = canvas.save();
        if (centred) {
            canvas.drawARGB(96, 0, 0, 0);
            canvas.translate((w - root.getMeasuredWidth()) / 2f, (h - root.getMeasuredHeight()) / 2f);
        }
        root.draw(canvas);
        canvas.restoreToCount(save);
    }
}
