package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;

/** Front-end servers registered over REST get control-DSCP flows on every switch. */
public class ConfigFrontEndServerTest {

    private static final String[] SWITCHES = {
        "00:00:00:00:00:00:00:01", "00:00:00:00:00:00:00:02", "00:00:00:00:00:00:00:03" };

    @Test
    public void registeredServerGetsControlFlowsOnEverySwitchUntilDeregistered() throws Exception {
        String ip = "127.77.3.1";
        try {
            Program.Reply add = post(ip, "");
            assertEquals(add.toString(), 200, add.status);
            assertTrue(Program.call("GET", "frontEndServer", null).body.contains("\"lyncSvrIpAddrKey\":\"" + ip + "\""));
            for (String dpid : SWITCHES)
                assertEquals(dpid, 2, controlFlows(dpid, ip));
        } finally {
            Program.Reply del = post("", ip);
            assertEquals(del.toString(), 200, del.status);
        }
        assertTrue(!Program.call("GET", "frontEndServer", null).body.contains(ip));
        for (String dpid : SWITCHES)
            assertEquals(dpid, 0, controlFlows(dpid, ip));
    }

    @Test
    public void anAddressThatIsNoIpIsAnsweredWithItsErrorAndMalformedListsAreRefused() throws Exception {
        String bad = "fe-not-an-ip";
        try {
            Program.Reply add = post(bad, "");
            assertEquals(500, add.status);
            assertEquals("{\"error\":[{\"IP\":\"" + bad + "\",\"Reason\":\"UNKNOWN\"}]}", add.body);
        } finally {
            post("", bad);
        }
        assertTrue(!Program.call("GET", "frontEndServer", null).body.contains(bad));
        // both lists must be given, as arrays
        assertEquals(500, Program.call("POST", "frontEndServer", "{\"lyncserveradd\":[]}").status);
        assertEquals(500, Program.call("POST", "frontEndServer", "{\"lyncserveradd\":\"127.77.3.2\",\"lyncserverdel\":[]}").status);
    }

    private static Program.Reply post(String add, String del) throws Exception {
        return Program.call("POST", "frontEndServer", "{\"lyncserveradd\":[" + (add.isEmpty() ? "" : "\"" + add + "\"")
                + "],\"lyncserverdel\":[" + (del.isEmpty() ? "" : "\"" + del + "\"") + "]}");
    }

    private static List<OfmFlowMod> flows(String dpid) throws Exception {
        return Program.get().host().controller().flows(DataPathId.valueOf(dpid));
    }

    private static int controlFlows(String dpid, String ip) throws Exception {
        int n = 0;
        for (OfmFlowMod f : flows(dpid))
            if (f.getPriority() == 35000 && f.getMatch().toString().contains(ip))
                n++;
        return n;
    }
}
