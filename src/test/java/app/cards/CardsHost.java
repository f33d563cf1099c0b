package app.cards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.host.HostLauncher;

/** Shared steps of the cards and voucher tests, on the lead's host (HostLauncher). */
final class CardsHost {

    private CardsHost() {
    }

    /**
     * A new app process whose user registered with a fresh number under the given prefix (the backend
     * fills the wallet by prefix) and synced the account, as RegisterActivity does.
     */
    static String register(String prefix) throws Exception {
        return HostLauncher.register(prefix);
    }

    /** The CAPITEC wallet build (else SCAN-TO-PAY, the overlay build). */
    static boolean capitec() {
        // The wallet_id string decides the build; anything but "CAPITEC" counts as the other
        // wallet.
        return "CAPITEC".equalsIgnoreCase(RuntimeEnvironment.getApplication().getString(com.dravalor.capitec.masterpass.R.string.wallet_id));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return (T) HostLauncher.launch(cls, intent);
    }

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** Runs the app until an activity of this class was started; returns its intent. */
    static Intent awaitStarted(Class<?> cls) {
        int[] seen = {0};
        // Polls the started list for up to 20 seconds, then asserts with everything that did
        // start.
        boolean ok = HostLauncher.runUntil(() -> {
            for (Intent i : HostLauncher.started) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
            }
            return false;
        }, 20000);
        if (!ok) throw new AssertionError(cls.getSimpleName() + " not started; started: " + HostLauncher.started);
        // Returns the last matching intent, which is the most recent start of that class.
        Intent last = null;
        for (Intent i : HostLauncher.started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) last = i;
        }
        return last;
    }

    static boolean wasStarted(Class<?> cls) {
        for (Intent i : HostLauncher.started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    /** Runs the app until a showing dialog of this type (not the loading dialog) is up. */
    static <D extends Dialog> D awaitDialog(Class<D> type) {
        // Waits up to 20 seconds. If the latest dialog is of another type or not showing, the
        // assertion names it.
        HostLauncher.runUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog d = ShadowDialog.getLatestDialog();
        if (!type.isInstance(d) || !d.isShowing()) throw new AssertionError("no " + type.getSimpleName() + ": " + d);
        return type.cast(d);
    }

    static void until(java.util.function.BooleanSupplier cond) {
        // Allows 30 seconds, longer than awaitStarted and awaitDialog.
        if (!HostLauncher.runUntil(cond, 30000)) throw new AssertionError("condition not reached");
    }

    static void click(View v) {
        v.performClick();
        HostLauncher.runUntil(() -> true, 0);
    }

    static void layout(RecyclerView list) {
        // Fixed 1080×1920 bounds make the list bind its rows; before layout there are no view
        // holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Row i of a list, laid out. */
    static View row(RecyclerView list, int i) {
        layout(list);
        // The row must fit in those 1920 pixels; otherwise there is no holder and this throws.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Plays the cardholder on the bank's 3-D Secure page the screen's WebView loaded: approve or decline. */
    static String bankPage(String formHtml, boolean approve) throws Exception {
        // The patterns expect single-quoted attributes in the form; any other quoting fails with
        // an AssertionError.
        Matcher action = Pattern.compile("action='([^']*)'").matcher(formHtml);
        Matcher paReq = Pattern.compile("name='PaReq' value='([^']*)'").matcher(formHtml);
        Matcher termUrl = Pattern.compile("name='TermUrl' value='([^']*)'").matcher(formHtml);
        if (!action.find() || !paReq.find() || !termUrl.find()) throw new AssertionError("no 3-D Secure form: " + formHtml);
        // The decision goes to the form's action with "/decide" appended, posted form-encoded
        // along with the same PaReq and TermUrl.
        String decide = action.group(1) + "/decide";
        String body = "PaReq=" + java.net.URLEncoder.encode(paReq.group(1), "UTF-8")
                + "&TermUrl=" + java.net.URLEncoder.encode(termUrl.group(1), "UTF-8")
                + "&decision=" + (approve ? "approve" : "decline");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(decide).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        // The answer page is matched with double quotes, unlike the form.
        Matcher paRes = Pattern.compile("name=\"PaRes\" value=\"([^\"]*)\"").matcher(page);
        if (!paRes.find()) throw new AssertionError("no PaRes: " + page);
        return paRes.group(1);
    }
}
