package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Gateways (dpid/port/ip/subnet) are declared and removed. */
public class ConfigGatewaysTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** A datapath of no stand-in switch, so no other test's gateway is replaced (one gateway per dpid). */
    private static final String DPID = "00:00:00:00:00:00:07:04";

    @Test
    public void aGatewayIsDeclaredAndRemoved() throws Exception {
        String gateway = DPID + "/7/10.78.4.1/24";
        try {
            Program.Reply add = post(gateway, "");
            assertEquals(add.toString(), 200, add.status);
            assertEquals("", add.body);
            JsonNode listed = listed();
            assertEquals(DPID, listed.path("gatewayDpIdKey").asText());
            assertEquals(7, listed.path("gatewayPortKey").asInt());
            assertEquals("10.78.4.1", listed.path("gatewayIpKey").asText());
            assertEquals(24, listed.path("gatewaySubnetKey").asInt());
            assertEquals(DPID + "/7", listed.path("gatewayDpPortIdKey").asText());
            assertEquals("10.78.4.1/24", listed.path("gatewayIpSubnetKey").asText());
        } finally {
            // a gateway never declared comes first; the one after it is still removed
            assertEquals(200, post("", "00:00:00:00:00:00:07:05/1/10.79.0.1/24\",\"" + gateway).status);
        }
        assertTrue(listed().isMissingNode());
    }

    @Test
    public void entriesNotInTheDpidPortIpSubnetFormAreRefused() throws Exception {
        for (String bad : new String[] { DPID + "/x/10.78.4.1/24", DPID + "/7/10.78.4.1", DPID + "/7/10.78.4.1/y" }) {
            Program.Reply r = post(bad, "");
            assertEquals(bad + " " + r, 500, r.status);
        }
        assertEquals(500, Program.call("POST", "gateways", "{\"gatewayadd\":[]}").status);
        assertTrue(listed().isMissingNode());
    }

    private static Program.Reply post(String add, String del) throws Exception {
        return Program.call("POST", "gateways", "{\"gatewayadd\":[" + (add.isEmpty() ? "" : "\"" + add + "\"")
                + "],\"gatewaydel\":[" + (del.isEmpty() ? "" : "\"" + del + "\"") + "]}");
    }

    /** The gateway of DPID as GET gateways lists it, or a missing node. */
    private static JsonNode listed() throws Exception {
        Program.Reply r = Program.call("GET", "gateways", null);
        assertEquals(200, r.status);
        for (JsonNode g : JSON.readTree(r.body).path("lyncgateways"))
            if (g.path("gatewayDpIdKey").asText().equals(DPID))
                return g;
        return JSON.missingNode();
    }
}
