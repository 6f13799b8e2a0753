package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;

/** Global DSCP and 802.1p values; control and best-effort changes re-push their flows. */
public class ConfigDscpTest {

    private static final String[] SWITCHES = {
        "00:00:00:00:00:00:00:01", "00:00:00:00:00:00:00:02", "00:00:00:00:00:00:00:03" };
    private static final String FE = "127.77.5.1";
    private static final String[] KEYS = { "dscpcontrol", "dscpvoice", "dscpvideo", "dscpappshare",
        "dscpbe", "controlpri", "voicepri", "videopri", "apppri", "bepri" };

    @Test
    public void changedControlAndBestEffortValuesArePushedAndBestEffort64RemovesItsFlows() throws Exception {
        JsonNode before = new ObjectMapper().readTree(Program.call("GET", "dscp", null).body).get("dscpconfig");
        Program.call("POST", "frontEndServer", "{\"lyncserveradd\":[\"" + FE + "\"],\"lyncserverdel\":[]}");
        try {
            Program.Reply set = Program.call("POST", "dscp", body(before, 40, 2, 10, 1));
            assertEquals(set.toString(), 200, set.status);
            String now = Program.call("GET", "dscp", null).body;
            assertTrue(now, now.contains("\"dscpcontrol\":40") && now.contains("\"dscpbe\":10")
                    && now.contains("\"controlpri\":2") && now.contains("\"bepri\":1"));
            for (String dpid : SWITCHES) {
                awaitFlows(dpid, 35000, FE + "]", "IP_DSCP=40", 2);
                awaitFlows(dpid, 2, "", "IP_DSCP=10", 1);
            }

            Program.Reply off = Program.call("POST", "dscp", body(before, 40, 2, 64, 1));
            assertEquals(off.toString(), 200, off.status);
            for (String dpid : SWITCHES)
                awaitFlows(dpid, 2, "", "", 0);
        } finally {
            Program.call("POST", "dscp", body(before, before.get("dscpcontrol").asInt(),
                    before.get("controlpri").asInt(), before.get("dscpbe").asInt(), before.get("bepri").asInt()));
            Program.call("POST", "frontEndServer", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"" + FE + "\"]}");
        }
    }

    @Test
    public void outOfRangeAndNonIntegerValuesAreRefusedAndChangeNothing() throws Exception {
        String before = Program.call("GET", "dscp", null).body;
        JsonNode values = new ObjectMapper().readTree(before).get("dscpconfig");
        String ok = body(values, values.get("dscpcontrol").asInt(), values.get("controlpri").asInt(),
                values.get("dscpbe").asInt(), values.get("bepri").asInt());
        String[][] refused = {
            { ok.replaceFirst("\"dscpvoice\":\\d+", "\"dscpvoice\":70"), "DSCP values not in Range [0-63]" },
            { ok.replaceFirst("\"dscpvideo\":\\d+", "\"dscpvideo\":-1"), "DSCP values not in Range [0-63]" },
            { ok.replaceFirst("\"voicepri\":\\d+", "\"voicepri\":8"), "L2 Priority values not in Range [0-7]" },
            { ok.replaceFirst("\"dscpvoice\":\\d+", "\"dscpvoice\":\"46\""), "All Fields have to be non null and Integers" },
            { ok.replaceFirst("\"dscpvideo\":\\d+", "\"dscpvideo\":65"), "DSCP values not in Range [0-63]" },
            { ok.replaceFirst("\"dscpvoice\":\\d+,", ""), "All Fields have to be non null and Integers" },
            { "{\"dscp\":[]}", "All Fields have to be non null and Integers" },
        };
        for (String[] r : refused) {
            Program.Reply reply = Program.call("POST", "dscp", r[0]);
            assertEquals(r[0], 400, reply.status);
            assertEquals("{\"Error\":\"" + r[1] + "\"}", reply.body);
        }
        assertEquals(before, Program.call("GET", "dscp", null).body);
    }

    private static String body(JsonNode values, int control, int controlPcp, int be, int bePcp) {
        StringBuilder b = new StringBuilder("{\"dscpconfig\":[{");
        for (String key : KEYS) {
            int v = key.equals("dscpcontrol") ? control : key.equals("controlpri") ? controlPcp
                    : key.equals("dscpbe") ? be : key.equals("bepri") ? bePcp : values.get(key).asInt();
            b.append(b.charAt(b.length() - 1) == '{' ? "" : ",").append('"').append(key).append("\":").append(v);
        }
        return b.append("}]}").toString();
    }

    /** Waits until the switch holds {@code count} flows of the priority whose match and actions contain the texts. */
    private static void awaitFlows(String dpid, int priority, String match, String action, int count)
            throws Exception {
        List<String> found = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            found.clear();
            for (OfmFlowMod f : Program.get().host().controller().flows(DataPathId.valueOf(dpid)))
                if (f.getPriority() == priority && f.getMatch().toString().contains(match)
                        && f.toDebugString().contains(action))
                    found.add(f.toString());
            if (found.size() == count || System.currentTimeMillis() > end)
                break;
        }
        assertEquals(dpid + " prio " + priority + " " + match + " " + action + ": " + found, count, found.size());
    }
}
