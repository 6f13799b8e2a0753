package standin.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The program as the README starts it (stand-in controller with the app, against the Cassandra
 * that stubs/cassandra/start.sh runs), started once for all tests of this JVM, and HTTP calls to
 * its REST API.
 */
public final class Program {

    private static Main main;

    private Program() {
    }

    public static synchronized Main get() throws Exception {
        if (main == null) {
            try (InputStream network = Main.class.getResourceAsStream("/network.json")) {
                main = Main.start(0, network);
            }
        }
        return main;
    }

    /** An answer: status and body. */
    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    /** Calls the app's REST API at /lyncqos/v1.0/ + path. */
    public static Reply call(String method, String path, String body) throws Exception {
        return http(method, "/lyncqos/v1.0/" + path, body);
    }

    public static Reply http(String method, String path, String body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + get().port() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Reply(status, in == null ? "" : read(in));
    }

    static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
