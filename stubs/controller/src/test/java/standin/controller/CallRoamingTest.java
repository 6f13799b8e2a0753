package standin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.controller.CallIntakeTest.*;

import org.junit.AfterClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.util.ip.IpAddress;

/**
 * NodeEventManager moves a call's flows when a host roams to another switch (the
 * stand-in's NodeService reports NODE_UPDATED). The flows start out programmed from behind the
 * licence check (CallIntakeTest.admit).
 */
public class CallRoamingTest {

    @AfterClass
    public static void unregister() throws Exception {
        unregisterSender();
    }

    @Test
    public void aCallersFlowsMoveWithItToAnotherSwitchButNotToAnotherPortOfTheSameOne() throws Exception {
        registerSender();
        String id = newCallId("roam");
        post(start(id, "olga-" + id, "10.0.1.10", 54020, "pete-" + id, "10.0.2.10", 54040));
        flowRows(id);
        admit(id, "olga-" + id + "@example.com");
        assertEquals(2, callFlows(SW2, 54020).size());
        assertEquals(0, callFlows(SW1, 54020).size());

        Program.get().host().nodes().moveHost(IpAddress.valueOf("10.0.1.10"), SW1, 4);
        assertEquals(0, callFlows(SW2, 54020).size());
        assertEquals(2, callFlows(SW1, 54020).size());
        assertTrue(callFlows(SW1, 54020).get(0).toDebugString().contains("SET_FIELD(IP_DSCP=" + voiceDscp()[0] + ")"));
        assertEquals(2, callFlows(SW3, 54020).size());
        JsonNode rows = flowRows(id);
        for (JsonNode row : rows) {
            String end = row.path("directionKey").asInt() == 0 ? "srcDpidPortKey" : "dstDpidPortKey";
            assertTrue(row.toString(), row.path(end).asText().startsWith("00:00:00:00:00:00:00:01/"));
        }

        Program.get().host().nodes().moveHost(IpAddress.valueOf("10.0.1.10"), SW1, 2);
        assertEquals(2, callFlows(SW1, 54020).size());
        assertEquals(0, callFlows(SW2, 54020).size());
        // The call's end removes the moved forward flow; the reverse one the move added on the new
        // switch is not recorded for removal (NetworkManager.addFlow) and is left to idle out.
        endCall(id);
        assertEquals(0, callFlows(SW3, 54020).size());
        for (OfmFlowMod fm : callFlows(SW1, 54020))
            assertFalse(fm.toString(), fm.getMatch().toString().contains("UDP_SRC=54020,"));
    }

    @Test
    public void aBestEffortCallGetsNoQosFlowWhereItsCallerRoams() throws Exception {
        registerSender();
        String id = newCallId("roambe");
        post(start(id, "rita-" + id, "10.0.1.11", 54120, "sam-" + id, "10.0.2.11", 54140));
        flowRows(id);
        Program.get().host().nodes().moveHost(IpAddress.valueOf("10.0.1.11"), SW1, 4);
        assertEquals(0, callFlows(SW1, 54120).size());
        assertEquals(0, callFlows(SW3, 54120).size());
        endCall(id);
    }
}
