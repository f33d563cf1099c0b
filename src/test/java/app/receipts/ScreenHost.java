package app.receipts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.host.HostLauncher;

/** Steps shared by the receipts, profile and VAS tests, on the lead's host (HostLauncher). */
public final class ScreenHost {

    /**
     * Holds only static steps and is never instantiated.
     */
    private ScreenHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static boolean capitec() {
        // A case-insensitive match on the wallet_id string decides which wallet's screens the
        // tests expect.
        return "CAPITEC".equalsIgnoreCase(app().getString(R.string.wallet_id));
    }

    /** A new app process whose user registered a fresh number of the prefix's wallet and synced, as registration does. */
    public static String register(String prefix) throws Exception {
        return HostLauncher.register(prefix);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T a = (T) HostLauncher.launch(cls, intent);
        // The condition already holds and the timeout is 0, so this returns at once and gives the
        // host one turn before the caller reads the screen.
        HostLauncher.runUntil(() -> true, 0);
        return a;
    }

    public static Intent intent(Class<?> cls) {
        return new Intent(app(), cls);
    }

    public static void until(BooleanSupplier cond) {
        // A wait that times out fails the test with an AssertionError.
        if (!HostLauncher.runUntil(cond, 30000)) throw new AssertionError("condition not reached");
    }

    public static Activity top() {
        return HostLauncher.top();
    }

    /** Waits until an activity of this class is on top and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T awaitTop(Class<T> cls) {
        until(() -> cls.isInstance(top()));
        return (T) top();
    }

    /** The last intent the app started for this class, or null. */
    public static Intent lastStarted(Class<?> cls) {
        Intent last = null;
        for (Intent i : HostLauncher.started) {
            // Later matches overwrite earlier ones, so the newest start wins. Intents without a
            // component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) last = i;
        }
        return last;
    }

    public static Intent awaitStarted(Class<?> cls) {
        until(() -> lastStarted(cls) != null);
        return lastStarted(cls);
    }

    public static void click(View v) {
        v.performClick();
        HostLauncher.runUntil(() -> true, 0);
    }

    public static void layout(View v) {
        // An exact 1080 by 1920 size lets a RecyclerView bind the rows that fit on that screen.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Row i of a list, laid out. */
    public static View row(RecyclerView list, int i) {
        layout(list);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out. Such a row
        // would fail here, so i must be among the rows that fit in 1920 pixels.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static void type(View parent, int id, String value) {
        ((TextView) parent.findViewById(id)).setText(value);
    }

    public static CharSequence error(View parent, int id) {
        // This is null when no error is set on the field.
        return ((TextView) parent.findViewById(id)).getError();
    }
}
