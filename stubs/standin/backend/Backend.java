// A stand-in for the app's payment backend, which cannot be had here: a small HTTP server on 127.0.0.1
// that answers every call PaymentClient makes, from state it keeps in memory (see Store).
package standin.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class Backend {
    public static final int DEFAULT_PORT = 8090;

    private static HttpServer server;
    private static Store store;

    private Backend() {
    }

    /** Starts the backend on 127.0.0.1:port (0 = any free port) and returns its base URL. Idempotent. */
    public static synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl();
        }
        Store s = new Store(Fixtures.load());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new Router(s));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        store = s;
        server = http;
        s.baseUrl = baseUrl();
        return s.baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            store = null;
        }
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("backend.port", DEFAULT_PORT);
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        System.out.println("Stand-in backend listening on " + start(port));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            stop();
        }
    }
}
