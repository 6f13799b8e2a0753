package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Locations (subnetlist): list, names, add, update, delete, default DSCP and PCP. */
public class ConfigLocationsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Subnets of 172.29.NET.0/24, a block no other location of an earlier run holds. */
    private static final int NET = new Random().nextInt(250);
    private static final String DSCP = "{\"audio\":46,\"audio_pri\":5,\"video\":34,\"video_pri\":4,"
            + "\"applicationsharing\":26,\"applicationsharing_pri\":3}";

    @Test
    public void aLocationIsAddedUpdatedAndDeletedWithTheDefaultsServed() throws Exception {
        assertEquals(JSON.readTree("{\"dscp\":{\"audio\":46,\"video\":34,\"applicationsharing\":26}}"),
                JSON.readTree(Program.call("GET", "subnetlist/defaultdscp", null).body));
        assertEquals(JSON.readTree("{\"dscp\":{\"audio_pri\":5,\"video_pri\":4,\"applicationsharing_pri\":3}}"),
                JSON.readTree(Program.call("GET", "subnetlist/defaultpcp", null).body));
        String name = "G-Loc" + Long.toString(System.nanoTime(), 36);
        try {
            Program.Reply add = Program.call("POST", "subnetlist", "[" + location(name, "Large", DSCP, subnet(0, 25)) + "]");
            assertEquals(add.toString(), 200, add.status);
            JsonNode loc = listed(name);
            assertEquals("Large", loc.path("bandwidthTemplateName").asText());
            assertEquals("172.29." + NET + ".0", loc.path("subnets").path(0).path("ipaddress").asText());
            assertEquals(25, loc.path("subnets").path(0).path("mask").asInt());
            assertEquals(46, loc.path("dscp").path("audio").asInt());
            assertTrue(Program.call("GET", "subnetlist/names", null).body.contains("{\"name\":\"" + name + "\"}"));

            Program.Reply update = Program.call("PUT", "subnetlist", "[" + location(name, "Small",
                    DSCP.replace("\"audio\":46", "\"audio\":40"), subnet(0, 25) + "," + subnet(128, 25)) + "]");
            assertEquals(update.toString(), 200, update.status);
            loc = listed(name);
            assertEquals("Small", loc.path("bandwidthTemplateName").asText());
            assertEquals(2, loc.path("subnets").size());
            assertEquals(40, loc.path("dscp").path("audio").asInt());

            // a location whose template is deleted is left with none
            String template = name + "t";
            assertEquals(200, Program.call("PUT", "bandwidthtemplates",
                    ConfigBandwidthTemplatesTest.template(template, 10, "Percentage", 40, 40, 20)).status);
            assertEquals(200, Program.call("PUT", "subnetlist", "[" + location(name, template, DSCP, subnet(0, 25)) + "]").status);
            assertEquals(200, Program.call("DELETE", "bandwidthtemplates/" + template, null).status);
            CallIntakeTest.await(() -> listed(name).path("bandwidthTemplateName").asText().equals("None"));
        } finally {
            Program.Reply delete = Program.call("DELETE", "subnetlist", "[{\"name\":\"" + name + "\"}]");
            assertEquals(delete.toString(), 200, delete.status);
        }
        assertTrue(listed(name).isMissingNode());
    }

    @Test
    public void overlapsSubnetCountsRangesAndUnknownNamesAreRefused() throws Exception {
        String name = "G-Ref" + Long.toString(System.nanoTime(), 36);
        String other = name + "b";
        StringBuilder nine = new StringBuilder();
        for (int i = 0; i < 9; i++)
            nine.append(i == 0 ? "" : ",").append(subnet(i * 16, 28));
        try {
            assertEquals(200, Program.call("POST", "subnetlist", "[" + location(name, "Large", DSCP, subnet(0, 24)) + "]").status);
            String[] refused = {
                location(other, "Large", DSCP, subnet(64, 26)),                          // inside the first one
                location(name, "Large", DSCP, "{\"ipaddress\":\"172.30.0.0\",\"mask\":24}"), // name taken
                location(other, "Large", DSCP, ""),                                       // no subnet
                location(other, "Large", DSCP, nine.toString().replace("172.29.", "172.31.")), // 9 subnets
                location(other, "Large", DSCP.replace("\"audio\":46", "\"audio\":64"), "{\"ipaddress\":\"172.30.0.0\",\"mask\":24}"),
                location(other, "Large", DSCP.replace("\"video_pri\":4", "\"video_pri\":8"), "{\"ipaddress\":\"172.30.0.0\",\"mask\":24}"),
            };
            for (String body : refused) {
                Program.Reply r = Program.call("POST", "subnetlist", "[" + body + "]");
                assertEquals(body + " " + r, 500, r.status);
            }
            Program.Reply overlap = Program.call("POST", "subnetlist", "[" + location(other, "Large", DSCP, subnet(64, 26)) + "]");
            assertTrue(overlap.body, overlap.body.contains("overlaps"));
            assertEquals(400, Program.call("POST", "subnetlist",
                    "[" + location(other, "Large", DSCP, subnet(0, 24)).replace("}]", "}],\"x\":1") + "]").status);
            assertEquals(400, Program.call("PUT", "subnetlist", "[" + location(other, "Large", DSCP, "{\"ipaddress\":\"172.30.0.0\",\"mask\":24}") + "]").status);
            assertEquals(400, Program.call("DELETE", "subnetlist", "[{\"name\":\"" + other + "\"}]").status);
            assertTrue(listed(other).isMissingNode());
            assertEquals(1, listed(name).path("subnets").size());
        } finally {
            Program.call("DELETE", "subnetlist", "[{\"name\":\"" + name + "\"}]");
        }
    }

    private static String subnet(int host, int mask) {
        return "{\"ipaddress\":\"172.29." + NET + "." + host + "\",\"mask\":" + mask + "}";
    }

    private static String location(String name, String template, String dscp, String subnets) {
        return "{\"name\":\"" + name + "\",\"bandwidthTemplateName\":\"" + template + "\",\"subnets\":[" + subnets
                + "],\"dscp\":" + dscp + "}";
    }

    private static JsonNode listed(String name) throws Exception {
        Program.Reply r = Program.call("GET", "subnetlist", null);
        assertEquals(200, r.status);
        for (JsonNode l : JSON.readTree(r.body).path("subnetlist"))
            if (l.path("name").asText().equals(name))
                return l;
        return JSON.missingNode();
    }
}
