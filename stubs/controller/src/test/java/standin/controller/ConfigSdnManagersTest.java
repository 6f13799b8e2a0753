package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The hosts allowed to send call messages (SDN managers) are registered and deregistered. */
public class ConfigSdnManagersTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void aManagerIsRegisteredOnceAndDeregistered() throws Exception {
        String ip = "127.77.2.1";
        try {
            assertEquals(200, post(ip, "").status);
            assertEquals(200, post(ip, "").status);
            assertEquals(1, count(ip));
            JsonNode entry = entry(ip);
            assertEquals(ip, entry.path("id").asText());
            // UNKNOWN until the monitor's next scan finds it UNREACHABLE (nothing listens there).
            int status = entry.path("lyncSvrStatusKey").asInt();
            assertTrue(String.valueOf(status), status == 4 || status == 1);
        } finally {
            assertEquals(200, post("", ip).status);
        }
        assertEquals(0, count(ip));
    }

    @Test
    public void malformedListsAreRefusedAndUnknownOnesIgnored() throws Exception {
        int before = JSON.readTree(Program.call("GET", "sdnManagers", null).body).path("lyncsdnmanagers").size();
        // both lists must be given, as arrays of addresses
        assertEquals(500, Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.77.2.2\"]}").status);
        assertEquals(500, Program.call("POST", "sdnManagers", "{\"lyncserveradd\":\"127.77.2.2\",\"lyncserverdel\":[]}").status);
        assertEquals(500, Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[5],\"lyncserverdel\":[]}").status);
        // deregistering an address that is not registered changes nothing
        assertEquals(200, post("", "127.77.2.3").status);
        assertEquals(0, count("127.77.2.2"));
        assertEquals(before, JSON.readTree(Program.call("GET", "sdnManagers", null).body).path("lyncsdnmanagers").size());
    }

    private static Program.Reply post(String add, String del) throws Exception {
        return Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[" + (add.isEmpty() ? "" : "\"" + add + "\"")
                + "],\"lyncserverdel\":[" + (del.isEmpty() ? "" : "\"" + del + "\"") + "]}");
    }

    private static JsonNode entry(String ip) throws Exception {
        for (JsonNode m : JSON.readTree(Program.call("GET", "sdnManagers", null).body).path("lyncsdnmanagers"))
            if (m.path("lyncSvrIpAddrKey").asText().equals(ip))
                return m;
        return JSON.missingNode();
    }

    private static int count(String ip) throws Exception {
        int n = 0;
        for (JsonNode m : JSON.readTree(Program.call("GET", "sdnManagers", null).body).path("lyncsdnmanagers"))
            if (m.path("lyncSvrIpAddrKey").asText().equals(ip))
                n++;
        return n;
    }
}
