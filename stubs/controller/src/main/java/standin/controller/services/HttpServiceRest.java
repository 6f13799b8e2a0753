// Part of the stand-in for the SDN controller (not the real one): the REST client the app uses to
// call the other controllers of its team.
package standin.controller.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.UUID;

import com.hp.sdn.misc.QueryParameter;
import com.hp.sdn.misc.ResponseData;
import com.hp.sdn.misc.ServiceRest;
import com.hp.util.ip.IpAddress;

/**
 * Requests go to http://&lt;address&gt;:&lt;port&gt;&lt;path&gt;; callers give paths that
 * start with the app's base path, e.g. "/lyncqos/v1.0/networktest". The token goes in the
 * X-Auth-Token header and the body is sent as JSON. A peer that cannot be reached gives an
 * UncheckedIOException.
 */
public class HttpServiceRest implements ServiceRest {

    private final int port;

    HttpServiceRest(int port) {
        this.port = port;
    }

    @Override
    public String login() {
        return UUID.randomUUID().toString();
    }

    @Override
    public URI uri(IpAddress address, String path, QueryParameter... parameters) {
        return URI.create("http://" + address.toShortString() + ":" + port
                + (path.startsWith("/") ? path : "/" + path));
    }

    @Override
    public ResponseData post(String token, URI uri, byte[] body) {
        return send("POST", token, uri, body);
    }

    @Override
    public ResponseData put(String token, URI uri, byte[] body) {
        return send("PUT", token, uri, body);
    }

    @Override
    public ResponseData delete(String token, URI uri, byte[] body) {
        return send("DELETE", token, uri, body);
    }

    private static ResponseData send(String method, String token, URI uri, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Auth-Token", token);
            if (body != null && body.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                try (InputStream drained = in) {
                    byte[] buffer = new byte[4096];
                    while (drained.read(buffer) >= 0) {
                        // read to the end so the connection can be reused
                    }
                }
            }
            return () -> status;
        } catch (IOException e) {
            throw new UncheckedIOException(method + " " + uri + " failed", e);
        }
    }
}
