package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP over HttpURLConnection. Every status is returned with its body; only a transport
 * failure throws (IOException).
 */
public class HttpClient {
    /**
     * 15 s to connect and 60 s for each read. Exceeding either throws SocketTimeoutException,
     * which is an IOException.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    public HttpResponse get(String url) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        try {
            return read(connection);
        } finally {
            // Runs after the body has been fully read, or after a failure, so the connection is
            // always released.
            connection.disconnect();
        }
    }

    public HttpResponse post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Sends a Content-Length of body.length without buffering. Writing a different number
            // of bytes fails.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return read(connection);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // No cached answers; each call reaches the server.
        connection.setUseCaches(false);
        return connection;
    }

    private HttpResponse read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // For status 400 and above, getInputStream would throw, so the error stream is read
        // instead. It can be null, and readAll turns that into an empty body.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new HttpResponse(status, readAll(in));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }
}
