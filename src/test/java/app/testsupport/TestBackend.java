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
        return lastSmsCode(null);
    }

    /** The last one-time SMS code the backend sent to msisdn (dial code + number, no '+'), or null. */
    public static String lastSmsCode(String msisdn) {
        ensureStarted();
        try {
            String query = msisdn == null ? "" : "?msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
            String code = get("/stub/otp" + query);
            return code == null || code.isEmpty() ? null : code;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isUp() {
        try {
            return get("/stub/ping") != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        try {
            if (c.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
