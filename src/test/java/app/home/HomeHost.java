package app.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.core.CardUtils;
import app.host.HostLauncher;
import app.proto.PaymentProto;

/** Shared steps of the home tests, on the lead's host (HostLauncher). */
final class HomeHost {

    /**
     * Static helpers only.
     */
    private HomeHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Compares the wallet_id resource case-insensitively. This picks the Capitec branches in the
     * tests.
     */
    static boolean capitec() {
        return "CAPITEC".equalsIgnoreCase(app().getString(R.string.wallet_id));
    }

    /**
     * A new app process whose user registered with a fresh number under the prefix (the backend
     * fills the wallet by prefix) and synced the account, as RegisterActivity does. Remote config
     * holds no menu or shortcut values.
     */
    static String register(String prefix) throws Exception {
        String msisdn = HostLauncher.register(prefix);
        // Resets menu and shortcut keys so that nothing leaks in from an earlier test. Tests that
        // need these keys set them again after this call.
        remoteConfig("show_menu_url", false, "menu_show_webview", false, "about_us_url", "",
                "live_shortcut_value_v1", "", "live_shortcut_type_v1", "", "live_shortcut_category_v1", "",
                "live_shortcut_text_v1", "", "test_shortcut_value_v1", "", "test_shortcut_type_v1", "");
        return msisdn;
    }

    /** Values as the Remote Config service would push them: key, value, key, value ... */
    static void remoteConfig(Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        // Values come in key/value pairs. An odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) values.put((String) keyValues[i], keyValues[i + 1]);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    /** Stores a receipt as the payment screens do when one arrives. */
    static void saveReceipt(long id, String title) {
        // The last minute digit is id % 10, so id 23 ends in ":03". Ids ten apart get the same
        // time.
        CardUtils.saveRecord(CardUtils.toRecord(PaymentProto.Record.newBuilder().setId(id).setTitle(title)
                .setDescription("<p>" + title + "</p>").setTimestamp("12 Dec 2026 10:0" + (id % 10) + " - Purchase")
                .setReference("R 10.00").setStatus("Success").build(), true));
    }

    static SharedPreferences prefs() {
        // This is the same file the app reads, named by preference_file_key.
        return app().getSharedPreferences(app().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app(), cls));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T a = (T) HostLauncher.launch(cls, intent);
        // One pass runs the work the activity queued while starting.
        HostLauncher.runUntil(() -> true, 0);
        return a;
    }

    /** Only these activities are brought up by the host; other started intents are recorded. */
    static void follow(Class<?>... classes) {
        java.util.List<Class<?>> list = java.util.Arrays.asList(classes);
        // Replaces the earlier set rather than adding to it.
        HostLauncher.follow = list::contains;
    }

    /** Runs the app until an activity of this class was started; returns its last intent. */
    static Intent awaitStarted(Class<?> cls) {
        // Waits up to 30 s, then returns the latest matching intent.
        until(() -> lastStarted(cls) != null);
        return lastStarted(cls);
    }

    static Intent lastStarted(Class<?> cls) {
        Intent last = null;
        for (Intent i : HostLauncher.started) {
            // Implicit intents, such as those for a browser or the dialer, have no component and
            // are found by action instead.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) last = i;
        }
        return last;
    }

    /** The last intent started for an action (e.g. a browser or the dialer), or null. */
    static Intent lastStarted(String action) {
        Intent last = null;
        for (Intent i : HostLauncher.started) if (action.equals(i.getAction())) last = i;
        return last;
    }

    static void until(java.util.function.BooleanSupplier cond) {
        // runUntil returns false when the budget runs out.
        if (!HostLauncher.runUntil(cond, 30000)) throw new AssertionError("condition not reached");
    }

    /** Lets the app and the host run once. */
    static void step() {
        HostLauncher.runUntil(() -> true, 0);
    }

    static void click(View v) {
        v.performClick();
        HostLauncher.runUntil(() -> true, 0);
    }

    /** Row i of a list, laid out. */
    static View row(RecyclerView list, int i) {
        // An exact 1080×1920 layout makes the list bind its rows. A row outside that height has no
        // holder, and the call then fails with a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static void clickRow(RecyclerView list, int i) {
        click(row(list, i));
    }

    static Activity top() {
        return HostLauncher.top();
    }
}
