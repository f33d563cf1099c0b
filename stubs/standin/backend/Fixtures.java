// Part of the stand-in for the app's payment backend: reads its data file (fixtures.txt beside this class:
// settings, test cards, BINs, wallets, products, VAS accounts, menus, logos, payment options).
package standin.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Fixtures {
    static final String RESOURCE = "standin/backend/fixtures.txt";

    private final List<Map<String, String>> records = new ArrayList<>();

    /** From the classpath, else from stubs/ relative to the working directory, else from -Dbackend.fixtures. */
    static Fixtures load() throws IOException {
        String path = System.getProperty("backend.fixtures");
        InputStream in = null;
        if (path != null) {
            in = new FileInputStream(path);
        } else {
            in = Fixtures.class.getClassLoader().getResourceAsStream(RESOURCE);
            if (in == null && new File("stubs/" + RESOURCE).exists()) {
                in = new FileInputStream("stubs/" + RESOURCE);
            }
        }
        if (in == null) {
            throw new IOException("stand-in backend data file not found: " + RESOURCE);
        }
        Fixtures f = new Fixtures();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\|");
                Map<String, String> rec = new LinkedHashMap<>();
                rec.put("kind", parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq > 0) {
                        rec.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                    }
                }
                f.records.add(rec);
            }
        }
        return f;
    }

    List<Map<String, String>> all(String kind) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : records) {
            if (kind.equals(r.get("kind"))) {
                out.add(r);
            }
        }
        return out;
    }

    /** The merged "setting" records. */
    Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        for (Map<String, String> r : all("setting")) {
            s.putAll(r);
        }
        return s;
    }
}
