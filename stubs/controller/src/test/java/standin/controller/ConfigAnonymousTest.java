package standin.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Turning anonymous mode on blanks the user URIs of stored sessions and of new calls. */
public class ConfigAnonymousTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void turningItOnBlanksStoredAndNewSessionUris() throws Exception {
        int before = JSON.readTree(Program.call("GET", "anonymous", null).body).path("lyncAnonymityMode").asInt();
        boolean registered = Program.call("GET", "sdnManagers", null).body.contains("\"127.0.0.1\"");
        if (!registered)
            Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        String stored = "anonA" + Long.toString(System.nanoTime(), 36);
        String fresh = "anonB" + Long.toString(System.nanoTime(), 36);
        try {
            assertEquals(200, anonymity(0).status);
            Program.call("POST", "session", CallIntakeTest.start(stored, "alice", "10.0.1.10", 51002, "bob", "10.0.2.10", 51003));
            assertEquals("alice@example.com", awaitCaller(stored, "alice@example.com"));

            assertEquals(200, anonymity(1).status);
            assertEquals(1, JSON.readTree(Program.call("GET", "anonymous", null).body).path("lyncAnonymityMode").asInt());
            assertEquals("", awaitCaller(stored, ""));
            Program.call("POST", "session", CallIntakeTest.start(fresh, "alice", "10.0.1.10", 51004, "bob", "10.0.2.10", 51005));
            assertEquals("", awaitCaller(fresh, ""));
            assertEquals("", uri(session(fresh), "calleeContactKey"));
        } finally {
            anonymity(before);
            Program.call("POST", "session", CallIntakeTest.end(stored));
            Program.call("POST", "session", CallIntakeTest.end(fresh));
            if (!registered)
                Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
        }
    }

    private static Program.Reply anonymity(int enable) throws Exception {
        return Program.call("POST", "anonymous", "{\"anonymity\":[{\"enable\":" + enable + "}]}");
    }

    /** The call's audio session as GET sessions lists it among those started in the last 20 minutes. */
    private static JsonNode session(String callId) throws Exception {
        JsonNode sessions = JSON.readTree(Program.call("GET", "sessions?activeSession=1&inactiveSession=1&startTime="
                + (System.currentTimeMillis() - 20 * 60000L), null).body).path("sessions");
        for (JsonNode s : sessions)
            if (s.path("id").asText().equals(callId + "_audio"))
                return s;
        return JSON.createObjectNode();
    }

    /** The URI the session lists, blank ones (the rows hold '') as "". */
    private static String uri(JsonNode session, String key) {
        return session.path(key).isNull() ? "" : session.path(key).asText();
    }

    /** Polls (messages are handled asynchronously) until the session lists the caller URI; returns the last seen. */
    private static String awaitCaller(String callId, String caller) throws Exception {
        String seen = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            JsonNode s = session(callId);
            seen = s.has("callerContactKey") ? uri(s, "callerContactKey") : null;
            if (caller.equals(seen))
                break;
        }
        return seen;
    }
}
