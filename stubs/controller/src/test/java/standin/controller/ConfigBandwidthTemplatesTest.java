package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** CAC bandwidth templates are listed, named, added, updated and deleted. */
public class ConfigBandwidthTemplatesTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void aTemplateIsAddedUpdatedAndDeleted() throws Exception {
        String name = "G-Tpl" + Long.toString(System.nanoTime(), 36);
        try {
            Program.Reply add = Program.call("PUT", "bandwidthtemplates", template(name, 10, "Percentage", 40, 40, 20));
            assertEquals(add.toString(), 200, add.status);
            JsonNode t = listed(name);
            assertEquals("Percentage", t.path("cacMode").asText());
            assertEquals("10.0", t.path("wanBandwidth").asText());
            assertEquals("40.0", t.path("audioAllocation").asText());
            assertTrue(Program.call("GET", "bandwidthtemplates/names", null).body.contains("\"" + name + "\""));

            Program.Reply update = Program.call("POST", "bandwidthtemplates", template(name, 20, "Session Count", 4, 3, 2));
            assertEquals(update.toString(), 200, update.status);
            t = listed(name);
            assertEquals("Session Count", t.path("cacMode").asText());
            assertEquals("NA", t.path("wanBandwidth").asText());
            assertEquals("4", t.path("audioAllocation").asText());
            assertEquals("2", t.path("appSharingAllocation").asText());
        } finally {
            Program.Reply delete = Program.call("DELETE", "bandwidthtemplates/" + name, null);
            assertEquals(delete.toString(), 200, delete.status);
        }
        assertTrue(listed(name).isMissingNode());
        assertTrue(!Program.call("GET", "bandwidthtemplates/names", null).body.contains("\"" + name + "\""));
    }

    @Test
    public void reservedNamesBadModesAndBadBodiesAreRefused() throws Exception {
        String name = "G-Bad" + Long.toString(System.nanoTime(), 36);
        JsonNode large = listed("Large");
        // the built-in templates cannot be added again or deleted, whatever the case
        assertEquals(400, Program.call("PUT", "bandwidthtemplates", template("lArGe", 1, "Percentage", 40, 40, 20)).status);
        assertEquals(400, Program.call("DELETE", "bandwidthtemplates/Small", null).status);
        assertEquals(large, listed("Large"));
        assertTrue(!listed("Small").isMissingNode());
        // an unknown cacMode, an unknown or missing key, no template at all
        assertTrue(Program.call("PUT", "bandwidthtemplates", template(name, 1, "Bogus", 40, 40, 20)).status >= 400);
        String good = template(name, 1, "Percentage", 40, 40, 20);
        Program.Reply unknown = Program.call("PUT", "bandwidthtemplates", good.replace("}}", ",\"x\":1}}"));
        assertEquals(400, unknown.status);
        assertTrue(unknown.body, unknown.body.contains("Parameter x is invalid"));
        Program.Reply missing = Program.call("PUT", "bandwidthtemplates", good.replace(",\"appSharingAllocation\":20", ""));
        assertEquals(400, missing.status);
        assertTrue(missing.body, missing.body.contains("Parameter Missing appSharingAllocation"));
        assertEquals(400, Program.call("PUT", "bandwidthtemplates", "{\"template\":{}}").status);
        assertTrue(listed(name).isMissingNode());
    }

    static String template(String name, double wan, String mode, int audio, int video, int appShare) {
        return "{\"bandwidthtemplate\":{\"bandwidthTemplateName\":\"" + name + "\",\"wanBandwidth\":" + wan
                + ",\"cacMode\":\"" + mode + "\",\"audioAllocation\":" + audio + ",\"videoAllocation\":" + video
                + ",\"appSharingAllocation\":" + appShare + "}}";
    }

    private static JsonNode listed(String name) throws Exception {
        Program.Reply r = Program.call("GET", "bandwidthtemplates", null);
        assertEquals(200, r.status);
        for (JsonNode t : JSON.readTree(r.body).path("bandwidthTemplates"))
            if (t.path("bandwidthTemplateName").asText().equals(name))
                return t;
        return JSON.missingNode();
    }
}
