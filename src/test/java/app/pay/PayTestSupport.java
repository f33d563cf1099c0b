package app.pay;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.QueryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.host.HostLauncher;
import app.model.Card;
import app.storage.CardDatabase;
import app.testsupport.Host;

/** Shared steps of the pay tests: a registered device, waiting for the app's tasks, following screens. */
final class PayTestSupport {
    private PayTestSupport() {
    }

    /** A fresh process: host started, backend up, no statics of an earlier test, the app's permissions allowed. */
    static Application host() {
        return allowed(HostLauncher.startProcess());
    }

    /** Starts the host and the backend and registers this (fresh) device for a new number of the wallet prefix. */
    static Application registered(String prefix) throws Exception {
        HostLauncher.register(prefix);
        return allowed(app());
    }

    private static Application allowed(Application app) {
        Host.grantRequestedPermissions();
        // the user allows what the app-to-app screen asks for
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    /** Makes the card of that scheme the default one, as picking it in the card list does. */
    static Card useCard(String cardType) {
        // The first card of that scheme wins, matched ignoring case.
        for (Card card : CardDatabase.getCards()) {
            if (cardType.equalsIgnoreCase(card.cardType)) {
                CardDatabase.setDefaultCard(card.cardId);
                return card;
            }
        }
        throw new AssertionError("no " + cardType + " card");
    }

    static boolean capitecWallet() {
        // Matched ignoring case; any other wallet_id counts as the other wallet.
        return "CAPITEC".equalsIgnoreCase(RuntimeEnvironment.getApplication().getString(com.dravalor.capitec.masterpass.R.string.wallet_id));
    }

    /** Runs the main looper until the condition holds (the app's tasks run on their own threads). */
    static void await(BooleanSupplier condition) {
        // 30 s deadline. Each round runs the main thread's posted work, then sleeps 20 ms so
        // background tasks can post more.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs whatever was posted alongside it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start a screen of that class and returns its intent (other screens are skipped). */
    static Intent started(Class<? extends Activity> screen) {
        // Matched by the explicit component's class name. Intents without a component never match
        // here.
        return startedWhere(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    /** Waits for the app to start an activity for that action (e.g. a browser chooser) and returns its intent. */
    static Intent started(String action) {
        return startedWhere(i -> action.equals(i.getAction()));
    }

    private static Intent startedWhere(Predicate<Intent> wanted) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the lambda hand the match out.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent i;
            // getNextStartedActivity removes each intent it returns. Screens skipped here can't be
            // found by a later started call.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (wanted.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the screen the app started, as Android would. */
    static <T extends Activity> T open(Class<T> screen) {
        // The screen is built with the very intent the app started, so it sees the same extras.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** Looks a code up as the scanner and the typed-code dialog do and returns the product dialog it opens. */
    static Dialog productDialog(String code) {
        Intent lookup = new Intent(RuntimeEnvironment.getApplication(), QueryActivity.class)
                .putExtra("code", code).putExtra("method", "MANUAL");
        Robolectric.buildActivity(QueryActivity.class, lookup).setup();
        open(ProductDialogActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is the last dialog shown, so this is the product dialog only if nothing
        // shows one after it.
        assertNotNull(dialog);
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(View view) {
        view.performClick();
        // Idling after the click runs what the click posted before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does what the web view does with the app's auto-submitting 3-D Secure form: posts it to the bank page,
     * presses Approve, follows the post to the TermUrl page, and returns the PaRes that page hands to Nix.handle.
     */
    static String bankApproves(String form) throws Exception {
        // The first post submits the app's form to its action. The bank page answers with a form
        // of its own, whose action takes the decision.
        String bankPage = post(attr(form, "action"), "PaReq=" + enc(field(form, "PaReq")) + "&TermUrl="
                + enc(field(form, "TermUrl")) + "&MD=" + enc(field(form, "MD")));
        // MD is sent empty at the approve step and at the TermUrl step.
        String decided = post(attr(bankPage, "action"), "PaReq=" + enc(field(bankPage, "PaReq")) + "&TermUrl="
                + enc(field(bankPage, "TermUrl")) + "&MD=&decision=approve");
        String term = post(attr(decided, "action"), "PaRes=" + enc(field(decided, "PaRes")) + "&MD=");
        // The PaRes is the single-quoted argument of the first Nix.handle call in the TermUrl
        // page.
        Matcher m = Pattern.compile("Nix\\.handle\\('([^']*)'\\)").matcher(term);
        if (!m.find()) {
            throw new AssertionError("no bridge call in " + term);
        }
        return m.group(1);
    }

    private static String attr(String html, String name) {
        Matcher m = Pattern.compile(name + "=[\"']([^\"']*)[\"']").matcher(html);
        if (!m.find()) {
            throw new AssertionError("no " + name + " in " + html);
        }
        // The action comes from HTML, where & is written as &amp;.
        return m.group(1).replace("&amp;", "&");
    }

    private static String field(String html, String name) {
        Matcher m = Pattern.compile("name=[\"']" + name + "[\"'] value=[\"']([^\"']*)[\"']").matcher(html);
        // A field that isn't found is posted as an empty value.
        return m.find() ? m.group(1) : "";
    }

    private static String enc(String s) throws Exception {
        // Form encoding, so a space becomes '+'.
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // A 4xx or 5xx answer makes getInputStream throw, failing the test with that error.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(page);
        }
        return page.toString(StandardCharsets.UTF_8);
    }
}
