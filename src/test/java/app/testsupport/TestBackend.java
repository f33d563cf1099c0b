package app.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.backend.Backend;

/**
 * Starts the stand-in backend (stubs/standin/backend) once per JVM on the port the app's gateway URL names,
 * and reads the one-time SMS codes it sends.
 */
public final class TestBackend {
    public static final int PORT = Backend.DEFAULT_PORT;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private TestBackend() {
    }

    /** Starts the backend unless it already runs (in this JVM, another class loader or another process); returns its base URL. */
    public static synchronized String ensureStarted() {
        // A backend that another class loader or process started also answers this ping, so it is
        // not started a second time.
        if (isUp()) {
            return BASE_URL;
        }
        try {
            Backend.start(PORT);
        } catch (BindException e) {
            if (!isUp()) {
                throw new IllegalStateException("port " + PORT + " is taken by something else", e);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return BASE_URL;
    }

    /** The last one-time SMS code the backend sent to any number, or null. */
    public static String lastSmsCode() {
        // A null msisdn sends no filter, so the backend answers with its last code to any number.
        return lastSmsCode(null);
    }

    /** The last one-time SMS code the backend sent to msisdn (dial code + number, no '+'), or null. */
    public static String lastSmsCode(String msisdn) {
        ensureStarted();
        try {
            // URLEncoder's UnsupportedEncodingException is an IOException, so the catch below
            // covers it.
            String query = msisdn == null ? "" : "?msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
            String code = get("/stub/otp" + query);
            // Both a non-200 reply (read gives null) and an empty body mean no code was sent.
            return code == null || code.isEmpty() ? null : code;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes a backend setting (fixtures.txt "setting" keys: terms_version, min_version_code, notice,
     * receipt_delay_ms, maintenance = "true" or one user's msisdn) and returns its old value: restore it when
     * the test ends. Settings are global: they reach every test that shares this backend.
     */
    public static String setSetting(String key, String value) {
        ensureStarted();
        try {
            String old = get("/stub/setting?key=" + URLEncoder.encode(key, "UTF-8") + "&value=" + URLEncoder.encode(value, "UTF-8"));
            // A non-200 reply reads as null, and it is taken to mean the key is unknown.
            if (old == null) {
                throw new IllegalArgumentException("unknown backend setting " + key);
            }
            return old;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The backend forgets the sessions of msisdn's devices (every session when null), as after a restart:
     * their next call gets 403.
     */
    public static void endSessions(String msisdn) {
        // The reply is not read, so a refusal from the backend goes unreported.
        ensureStarted();
        try {
            get("/stub/endSessions" + (msisdn == null ? "" : "?msisdn=" + URLEncoder.encode(msisdn, "UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays the cardholder on the bank's 3-D Secure page of the last PaReq the backend issued: posts the
     * page's form with Approve or Decline and the app's TermUrl, then reads the TermUrl page and returns
     * the PaRes its script hands to {@code Nix.handle(paRes)}; the test then calls the activity's bridge with it.
     */
    public static String bankAnswer(boolean approve) {
        ensureStarted();
        try {
            String paReq = get("/stub/3ds/last");
            if (paReq == null) {
                throw new IllegalStateException("no 3-D Secure request was issued");
            }
            // The app's TermUrl page on the backend, where the bank's page sends the PaRes.
            String termUrl = BASE_URL + "/secure_code.jsp";
            String redirect = post("/acs/decide", "PaReq=" + URLEncoder.encode(paReq, "UTF-8") + "&TermUrl="
                    + URLEncoder.encode(termUrl, "UTF-8") + "&MD=&decision=" + (approve ? "approve" : "decline"));
            if (redirect == null) {
                throw new IllegalStateException("the bank page refused the answer");
            }
            // The pattern takes letters and digits only, so the value goes into the next form
            // unencoded.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"PaRes\" value=\"([A-Za-z0-9]+)\"").matcher(redirect);
            if (!m.find()) {
                throw new IllegalStateException("the bank page gave no PaRes");
            }
            String page = post("/secure_code.jsp", "PaRes=" + m.group(1) + "&MD=");
            if (page == null) {
                throw new IllegalStateException("the TermUrl page is missing");
            }
            java.util.regex.Matcher h = java.util.regex.Pattern.compile("Nix\\.handle\\('([A-Za-z0-9]+)'\\)").matcher(page);
            if (!h.find()) {
                throw new IllegalStateException("the TermUrl page does not call Nix.handle");
            }
            return h.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        // Short timeouts let isUp give false quickly when nothing listens.
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        // Must be set before getOutputStream. The request is sent when read asks for the response
        // code.
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    private static boolean isUp() {
        try {
            return get("/stub/ping") != null;
        } catch (IOException e) {
            // A refused or timed-out connection means no backend is up.
            return false;
        }
    }

    private static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        try {
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    private static String read(HttpURLConnection c) throws IOException {
        // Every non-200 reply becomes null, and callers read null as absent or refused.
        if (c.getResponseCode() != 200) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[1024];
            int n;
            // With a non-empty buffer, read returns -1 at the end and never 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // The body is always decoded as UTF-8, whatever charset the reply names.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
