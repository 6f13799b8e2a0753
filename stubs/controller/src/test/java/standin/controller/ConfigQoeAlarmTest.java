package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.get;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** QoE alarm thresholds and the alarm window are set and read back. */
public class ConfigQoeAlarmTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void thresholdsAndWindowAreSetReadBackAndCleared() throws Exception {
        JsonNode config = get("qoeAlarmConfig");
        JsonNode window = get("qoeAlarmConfig/window");
        try {
            assertEquals(200, Program.call("POST", "qoeAlarmConfig", thresholds("10", "5", "2.5")).status);
            assertEquals(JSON.readTree("{\"minCallsForCritical\":10,\"minCallsForWarning\":5,\"minMOS\":2.5}"),
                    get("qoeAlarmConfig"));
            assertEquals(200, Program.call("POST", "qoeAlarmConfig/window", window(400000, 500000)).status);
            assertEquals(JSON.readTree("{\"windowSize\":400000,\"coolDownTime\":500000}"), get("qoeAlarmConfig/window"));

            // all three empty turns the alarms off
            assertEquals(200, Program.call("POST", "qoeAlarmConfig", thresholds("", "", "")).status);
            assertEquals(JSON.readTree("{\"minCallsForCritical\":0,\"minCallsForWarning\":0,\"minMOS\":0.0}"),
                    get("qoeAlarmConfig"));
        } finally {
            Program.call("POST", "qoeAlarmConfig", config.path("minMOS").asDouble() == 0 ? thresholds("", "", "")
                    : thresholds(text(config, "minCallsForCritical"), text(config, "minCallsForWarning"), text(config, "minMOS")));
            Program.call("POST", "qoeAlarmConfig/window",
                    window(window.path("windowSize").asLong(), window.path("coolDownTime").asLong()));
        }
    }

    @Test
    public void invalidThresholdsAndWindowsAreRefusedAndChangeNothing() throws Exception {
        JsonNode config = get("qoeAlarmConfig");
        JsonNode window = get("qoeAlarmConfig/window");
        String[][] refused = {
            { thresholds("10", "5", ""), "Min MOS Score Field Empty." },
            { thresholds("", "", "2.5"), "Enter atleast one of Critical and Warning fields." },
            { thresholds("ten", "5", "2.5"), "Critical and Warning Fields not Integers." },
            { thresholds("0", "5", "2.5"), "Critical and Warning Fields should be greater than zero." },
            { thresholds("10", "5", "5.5"), "Min MOS Score should lie between 1.0 and 5.0" },
            { thresholds("5", "5", "2.5"), "Critical should be greater than Warning." },
        };
        for (String[] r : refused) {
            Program.Reply reply = Program.call("POST", "qoeAlarmConfig", r[0]);
            assertEquals(r[0], 200, reply.status);
            assertEquals(r[0], r[1], JSON.readTree(reply.body).path("error").asText());
        }
        for (String bad : new String[] { "{\"windowSize\":300000}", "{\"windowSize\":\"\",\"coolDownTime\":450000}",
                "{\"windowSize\":\"five\",\"coolDownTime\":450000}", window(300000, 300000) }) {
            Program.Reply reply = Program.call("POST", "qoeAlarmConfig/window", bad);
            assertEquals(bad + " " + reply, 400, reply.status);
            assertTrue(reply.body, reply.body.contains("\"error\""));
        }
        assertEquals(config, get("qoeAlarmConfig"));
        assertEquals(window, get("qoeAlarmConfig/window"));
    }

    private static String thresholds(String critical, String warning, String mos) {
        return "{\"qoeAlarmConfig\":[{\"minCallsForCritical\":\"" + critical + "\",\"minCallsForWarning\":\"" + warning
                + "\",\"minMOS\":\"" + mos + "\"}]}";
    }

    private static String window(long size, long coolDown) {
        return "{\"windowSize\":" + size + ",\"coolDownTime\":" + coolDown + "}";
    }

    private static String text(JsonNode config, String key) {
        return config.path(key).asInt() > 0 || key.equals("minMOS") ? config.path(key).asText() : "";
    }
}
