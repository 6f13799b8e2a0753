package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.lyncqos.bl.NetworkManager;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;

/** The test knobs: CAC threshold event logging on/off, and the call-flow idle timeout. */
public class ConfigTestKnobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void cacThresholdLoggingIsSwitchedOnAndOff() throws Exception {
        boolean before = status();
        try {
            assertEquals(200, Program.call("POST", "cacmgrtest", "{\"log_status\":{\"status\":" + !before + "}}").status);
            assertEquals(!before, status());
            assertEquals(200, Program.call("POST", "cacmgrtest", "{\"log_status\":{\"status\":\"" + before + "\"}}").status);
            assertEquals(before, status());
        } finally {
            Program.call("POST", "cacmgrtest", "{\"log_status\":{\"status\":" + before + "}}");
        }
    }

    /**
     * The licence stand-in refuses, so the call is flowed from behind the licence check: the
     * call's stored flows are given to the NetworkManager code that runs once a call is admitted.
     */
    @Test
    public void theChangedIdleTimeoutIsInTheNextCallsFlowMods() throws Exception {
        int before = idleTime();
        boolean registered = Program.call("GET", "sdnManagers", null).body.contains("\"127.0.0.1\"");
        if (!registered)
            Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[\"127.0.0.1\"],\"lyncserverdel\":[]}");
        String callId = "idle" + Long.toString(System.nanoTime(), 36);
        int port = 53000 + new Random().nextInt(10000);
        try {
            assertEquals(200, Program.call("POST", "networktest", "{\"idleTimeOut\":{\"idleTime\":45}}").status);
            assertEquals(45, idleTime());
            assertEquals(200, Program.call("POST", "session", CallIntakeTest.start(callId, "carol", "10.0.1.11", port, "dave", "10.0.2.11", port + 1)).status);
            admit(callId);
            for (String dpid : new String[] { "00:00:00:00:00:00:00:02", "00:00:00:00:00:00:00:03" }) {
                List<OfmFlowMod> flows = callFlows(dpid, port);
                assertEquals(dpid + " " + flows, 2, flows.size());
                for (OfmFlowMod f : flows)
                    assertEquals(f.toString(), 45, f.getIdleTimeout());
            }
        } finally {
            Program.call("POST", "networktest", "{\"idleTimeOut\":{\"idleTime\":" + before + "}}");
            Program.call("POST", "session", CallIntakeTest.end(callId));
            if (!registered)
                Program.call("POST", "sdnManagers", "{\"lyncserveradd\":[],\"lyncserverdel\":[\"127.0.0.1\"]}");
        }
        assertEquals(before, idleTime());
    }

    @Test
    public void malformedKnobValuesAreRefused() throws Exception {
        boolean status = status();
        int idle = idleTime();
        for (String bad : new String[] { "{\"status\":true}", "{\"log_status\":{}}", "{\"log_status\":{\"status\":\"yes\"}}" })
            assertEquals(bad, 400, Program.call("POST", "cacmgrtest", bad).status);
        for (String bad : new String[] { "{\"idleTime\":30}", "{\"idleTimeOut\":{}}", "{\"idleTimeOut\":{\"idleTime\":\"soon\"}}" })
            assertEquals(bad, 400, Program.call("POST", "networktest", bad).status);
        assertEquals(status, status());
        assertEquals(idle, idleTime());
    }

    private static boolean status() throws Exception {
        return JSON.readTree(Program.call("GET", "cacmgrtest", null).body).path("log_status").path("status").asBoolean();
    }

    private static int idleTime() throws Exception {
        return JSON.readTree(Program.call("GET", "networktest", null).body).path("idleTimeOut").path("idleTime").asInt();
    }

    /** Gives the call's two stored flows to the code past the licence check in applyFlow. */
    private static void admit(String callId) throws Exception {
        NetworkManager nm = (NetworkManager) Program.get().component(NetworkManager.class);
        String sessionId = callId + "_audio";
        List<FlowDTO> flows = new ArrayList<FlowDTO>();
        for (long end = System.currentTimeMillis() + 10000; flows.size() < 2 && System.currentTimeMillis() < end;
                Thread.sleep(50))
            flows = new ArrayList<FlowDTO>(nm.getSessionFlows(sessionId));
        assertEquals(2, flows.size());
        CallIntakeTest.admit(callId, "carol@example.com");
    }

    /** The call flow mods (priority 35010) the switch holds for the UDP port. */
    private static List<OfmFlowMod> callFlows(String dpid, int port) throws Exception {
        List<OfmFlowMod> flows = new ArrayList<OfmFlowMod>();
        for (OfmFlowMod f : Program.get().host().controller().flows(DataPathId.valueOf(dpid)))
            if (f.getPriority() == 35010 && f.getMatch().toString().contains("=" + port + ","))
                flows.add(f);
        return flows;
    }
}
