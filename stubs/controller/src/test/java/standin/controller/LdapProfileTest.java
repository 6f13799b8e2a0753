package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.ad.AdStandIn;

/** The LDAP profile (`ldap`) against the Active Directory stand-in. */
public class LdapProfileTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    static String profile(String name) {
        return "{\"profileName\":\"" + name + "\",\"username\":\"ldapreader\",\"password\":\"Reader-123\","
                + "\"ipAddress\":\"127.0.0.1\",\"domain\":\"example.com\"}";
    }

    @Test
    public void profileIsAddedReadAndDeletedAndReachableOnlyWhileTheDirectoryRuns() throws Exception {
        AdStandIn ad = AdStandIn.start();
        String name = "ldap11-" + System.currentTimeMillis();
        try {
            deleteAllProfiles();
            assertEquals(200, Program.call("PUT", "ldap/" + name, profile(name)).status);

            JsonNode saved = profiles().get(0);
            assertEquals(name, saved.get("profileName").asText());
            assertEquals("ldapreader", saved.get("username").asText());
            assertEquals("", saved.get("password").asText());
            assertEquals("127.0.0.1", saved.get("ipAddress").asText());
            assertEquals("example.com", saved.get("domain").asText());
            assertEquals("Reachable", saved.get("profileStatus").asText());
            assertTrue(getWithBody("ldap/status/" + name, profile(name)).contains("\"Reachable\""));

            ad.stop();
            assertEquals("Unreachable", profiles().get(0).get("profileStatus").asText());
            assertTrue(getWithBody("ldap/status/" + name, profile(name)).contains("\"Unreachable\""));

            assertEquals(200, Program.call("DELETE", "ldap/" + name, null).status);
            assertEquals(0, profiles().size());
        } finally {
            ad.stop();
            deleteAllProfiles();
        }
    }

    @Test
    public void onlyOneProfileAndWellFormedBodiesAreTaken() throws Exception {
        AdStandIn ad = AdStandIn.start();
        String name = "ldap11b-" + System.currentTimeMillis();
        try {
            deleteAllProfiles();
            assertEquals(200, Program.call("PUT", "ldap/" + name, profile(name)).status);

            Program.Reply again = Program.call("PUT", "ldap/" + name, profile(name));
            assertEquals(400, again.status);
            assertTrue(again.body, again.body.contains("LDAP Profile already exists."));
            Program.Reply second = Program.call("PUT", "ldap/other", profile(name + "-other"));
            assertEquals(400, second.status);
            assertTrue(second.body, second.body.contains("Max LDAP Profile count reached."));

            Program.Reply extra = Program.call("PUT", "ldap/x",
                    profile("x").replace("}", ",\"port\":\"389\"}"));
            assertEquals(400, extra.status);
            assertTrue(extra.body, extra.body.contains("Parameter port is invalid"));
            Program.Reply missing = Program.call("PUT", "ldap/x",
                    "{\"profileName\":\"x\",\"password\":\"p\",\"ipAddress\":\"127.0.0.1\"}");
            assertEquals(400, missing.status);
            assertTrue(missing.body, missing.body.contains("Parameter Missing username,domain"));

            assertEquals(400, Program.call("DELETE", "ldap/no-such-profile", null).status);
            // A profile not saved is never reported reachable, even with the directory up.
            assertTrue(getWithBody("ldap/status/x", profile("not-saved")).contains("\"Unreachable\""));
            assertEquals(1, profiles().size());
        } finally {
            ad.stop();
            deleteAllProfiles();
        }
    }

    static JsonNode profiles() throws Exception {
        Program.Reply reply = Program.call("GET", "ldap", null);
        assertEquals(reply.body, 200, reply.status);
        return JSON.readTree(reply.body).get("ldapprofiles");
    }

    /** Deletes what earlier tests (which share the database) left, as only one profile is allowed. */
    static void deleteAllProfiles() throws Exception {
        for (JsonNode p : profiles()) {
            assertEquals(200, Program.call("DELETE", "ldap/" + p.get("profileName").asText(), null).status);
        }
        assertFalse(profiles().size() > 0);
    }

    /** A GET that carries a body, as `ldap/status` reads one (HttpURLConnection would send a POST). */
    private static String getWithBody(String path, String body) throws Exception {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket("127.0.0.1", Program.get().port())) {
            OutputStream out = s.getOutputStream();
            out.write(("GET /lyncqos/v1.0/" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
                    + "Content-Type: application/json\r\nContent-Length: " + content.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
            String text = Program.read(s.getInputStream());
            assertTrue(text, text.startsWith("HTTP/1.1 200"));
            return text;
        }
    }
}
